// Stands in for the support library's AppCompatActivity (com.android.support:appcompat-v7), which the registry
// serves in no loadable form (its FragmentActivity base is not served). uCrop's UCropActivity extends it, and the
// app builds the cropper's intent by that class, so the class must load; the cropper itself is the host's (a run
// answers it through the activity result). It keeps the support library's name, which the JVM resolves.
package android.support.v7.app

open class AppCompatActivity : android.app.Activity()
