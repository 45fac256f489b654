/*
 * Writes info-level log messages under the tag "TAG".
 */
package non.domik.taman.madam.utils

import android.util.Log

fun log(msg: String) {
    Log.i("TAG", msg)
}
