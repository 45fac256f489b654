/*
 * Finds the main layout's nav button, both floating buttons and the nav view once, when the
 * binding is built. The fields are non-null, so a missing id makes construction throw.
 */
package non.domik.taman.madam.databinding

import android.view.View
import android.widget.ImageView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import non.domik.taman.madam.R

class ActivityMainBinding(root: View) : PlainBinding(root) {
    val navBtn: ImageView = root.findViewById(R.id.navBtn)
    val fabList: FloatingActionButton = root.findViewById(R.id.fabList)
    val fabFavorites: FloatingActionButton = root.findViewById(R.id.fabFavorites)
    val navView: View = root.findViewById(R.id.navView)
}
