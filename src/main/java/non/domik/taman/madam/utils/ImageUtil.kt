/*
 * Provides ImageView helpers that decode a bitmap from the image asset folder or switch between
 * the favourite and non-favourite icons.
 */
package non.domik.taman.madam.utils

import android.graphics.BitmapFactory
import android.widget.ImageView
import androidx.core.content.ContextCompat
import non.domik.taman.madam.R

fun ImageView.loadImage(asset: String) {
    // `use` closes the asset stream once decoding finishes, and open throws an IOException if the
    // asset is missing.
    setImageBitmap(context.assets.open(IMG_ASSETS_FOLDER_NAME + asset).use { BitmapFactory.decodeStream(it) })
}

fun ImageView.updateFavoriteIcon(favorite: Boolean) {
    if (favorite) {
        setImageDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.fav_icon
            )
        )
    } else {
        setImageDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.non_fav_icon
            )
        )
    }
}
