package eu.lorvitro.golden
