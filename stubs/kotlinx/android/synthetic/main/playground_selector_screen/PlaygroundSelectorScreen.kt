// Stands in for the retired Kotlin Android Extensions (kotlinx.android.synthetic): the views of
// layout playground_selector_screen as properties of the activity. Each is a findViewById of the
// id of the same name, looked up on every read (no view cache).
package kotlinx.android.synthetic.main.playground_selector_screen

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.Spinner

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.shell.sitibv.myjiffylube.R

val Activity.playgroundEula: View get() = findViewById(R.id.playgroundEula)
val Activity.eulaAcceptButton: Button get() = findViewById(R.id.eulaAcceptButton)
val Activity.playgroundCommunitySelection: View get() = findViewById(R.id.playgroundCommunitySelection)
val Activity.communitySpinner: Spinner get() = findViewById(R.id.communitySpinner)
val Activity.urlInputTextLayout: TextInputLayout get() = findViewById(R.id.urlInputTextLayout)
val Activity.advancedOptionsToggleButton: MaterialButton
    get() = findViewById(R.id.advancedOptionsToggleButton)
val Activity.advancedOptionsLayout: View get() = findViewById(R.id.advancedOptionsLayout)
val Activity.loginUrlInputEditTextLayout: TextInputLayout
    get() = findViewById(R.id.loginUrlInputEditTextLayout)
val Activity.launchCommunityButton: Button get() = findViewById(R.id.launchCommunityButton)
