/*
 * Reads a saved account from private shared preferences and shows the sign-in form. AuthScreen
 * watches the shared MailViewModel's loading, error and logged-in flows. Pressing the button calls
 * vm.login with the form's values, and once isLoggedIn turns true the view model's creds go to
 * onAuthenticated. At first composition, a saved account returned by onCheckSession is passed on
 * directly, and the form is never used.
 */
package com.galnetec.neuralmail

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galnetec.neuralmail.data.mail.MailCredentials

/**
 * The account that MailViewModel.login saved, or null when none is saved.
 */
fun loadSession(context: Context): MailCredentials? {
    // MODE_PRIVATE keeps the preference file readable only by this app.
    val prefs = context.getSharedPreferences("neural_mail_prefs", Context.MODE_PRIVATE)
    val user = prefs.getString("username", null)
    val pass = prefs.getString("password", null)
    // Both keys must hold non-blank text. A missing or blank value yields null rather than a
    // half-filled account, for example a stored username with an empty password.
    if (user.isNullOrBlank() || pass.isNullOrBlank()) return null
    return MailCredentials(username = user, password = pass)
}

@Composable
fun AuthScreen(
    onAuthenticated: (MailCredentials) -> Unit,
    onCheckSession: () -> MailCredentials?,
) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner. InboxScreen
    // makes the same call under the same owner, so both screens share one view model and its login
    // state.
    val vm: MailViewModel = viewModel()
    val loading by vm.loginLoading.collectAsState()
    val error by vm.loginError.collectAsState()
    val isLoggedIn by vm.isLoggedIn.collectAsState()
    // The typed text survives recomposition but not recreation of the activity, since remember is
    // not rememberSaveable.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // A saved session skips the form; a login hands its account on once it succeeds.
    LaunchedEffect(Unit) { onCheckSession()?.let(onAuthenticated) }
    // Keyed on isLoggedIn, so the effect restarts on every change. A false value or null creds
    // does nothing, which leaves the form up and shows any error after a failed login.
    LaunchedEffect(isLoggedIn) { if (isLoggedIn) vm.creds?.let(onAuthenticated) }

    Surface(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Sign in to NeuralMail", style = MaterialTheme.typography.headlineSmall)
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                label = { Text("Username") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            // A null error adds no line, so the form keeps its layout until a login fails.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = { vm.login(username.trim(), password) },
                enabled = !loading && username.isNotBlank() && password.isNotEmpty(),
            ) {
                // The spinner takes the label's place during loading, so the button keeps its
                // position.
                if (loading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text("Sign in")
            }
        }
    }
}
