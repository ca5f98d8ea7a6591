/*
 * Holds one photo's id and url; time, top and isTop start at zero or false.
 */
package app.pics.entity

/**图片*/
class PhotoData(var photoId: Long? = null, var photoUrl: String = "") {
    var time: Long = 0
    var top: Int = 0
    var isTop: Boolean = false
}
