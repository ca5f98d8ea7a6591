package app.pics.entity

/**图片坐标*/
class Coordinate(val leftMargin: Int, val topMargin: Int)
