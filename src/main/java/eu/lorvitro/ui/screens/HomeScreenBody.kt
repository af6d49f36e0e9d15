/*
 * Renders the home screen's status column from two caller-owned boolean states. pendingReinstate
 * takes priority: when true, the header, message and a re-arm button all reflect the stood-down
 * state. Otherwise enforcementArmed chooses between a forced-accessibility notice with the
 * maintenance-window text and a setup prompt. The re-arm button calls EnforcementDominance to
 * reinstate and then to enforce, in that order.
 */
package eu.lorvitro.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eu.lorvitro.data.BlockerSettings
import eu.lorvitro.enforcement.EnforcementDominance
import eu.lorvitro.ui.components.VigButton

/**
 * Reading each state's value inside invoke makes Compose recompose this body whenever the caller
 * changes either state.
 */
internal class HomeScreenBody(
    private val context: Context,
    private val pendingReinstate: MutableState<Boolean>,
    private val enforcementArmed: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    Column(modifier = Modifier.padding(16.dp)) {
      HomeStatusHeader(
        if (pendingReinstate.value) "ENFORCEMENT DISARMED" else "RE-ARMING",
        if (pendingReinstate.value) Icons.Default.Security else Icons.Default.Warning,
        MaterialTheme.colorScheme.onError,
      )
      Spacer(modifier = Modifier.height(8.dp))
      // Three-way choice: pendingReinstate true gives the emergency-kill text whatever
      // enforcementArmed holds. False with armed true gives the accessibility text, and both false
      // give the setup prompt.
      Text(
        text = if (pendingReinstate.value) "Emergency kill stood The Vig down. Reopen to re-arm, or use the button below." else if (enforcementArmed.value) "Accessibility was turned off. The Vig is forcing it back on." else "Finish setup to arm The Vig.",
        style = MaterialTheme.typography.bodyMedium,
      )
      // This text appears only in the armed, not-pending case, and the window label comes from
      // BlockerSettings each time this runs.
      if (!pendingReinstate.value && enforcementArmed.value) {
        Text(
          text = "Uninstall, force-stop, and accessibility disable for The Vig stay blocked while armed. During " +
            BlockerSettings.maintenanceWindowLabel() +
            " you can settle accounts, change the lists, or remove the app.",
          style = MaterialTheme.typography.bodyMedium,
          modifier = Modifier.padding(top = 8.dp),
        )
      }
      if (pendingReinstate.value) {
        Spacer(modifier = Modifier.height(12.dp))
        // Reinstating runs before enforcing, and both calls use the Context passed in at
        // construction.
        VigButton(onClick = {
              EnforcementDominance.reinstateAfterEmergencyKill(context)
              EnforcementDominance.enforce(context)
            }, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.onError,
                contentColor = MaterialTheme.colorScheme.error)) {
            Text("RE-ARM")
        }
      }
    }
  }
}
