package app.pics.entity

/**用户信息*/
class UserPrefs(var id: Int = 0, var name: String? = null, var headPicture: String? = null, var adShowCount: Int = 0)
