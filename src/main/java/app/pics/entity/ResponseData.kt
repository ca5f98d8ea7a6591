package app.pics.entity

/**接口返回的外层数据*/
class ResponseData<T>(var data: T? = null)
