package com.galsatec.agvserver.message.common

/**
 * Numeric codes follow HTTP status values, except OK which is 0 instead of 200.
 */
enum class ErrorCode(val code: Int) {


    // Server：成功响应
    OK(0),



   //以下是信息类状态码


    //  指示客户端可能继续其请求

    Continue(100),

    // 服务器已经理解了客户端的请求，并将通过Upgrade 消息头通知客户端采用不同的协议来完成这个请求。
    // 在发送完这个响应最后的空行后，服务器将会切换到在Upgrade 消息头中定义的那些协议。
    SwitchProtocols(101),

     // WebDAV请求可能包含许多涉及文件操作的子请求，需要长时间才能完成请求。该代码表示服务器已经收到并正在处理请求，但无响应可用。
     // 这样可以防止客户端超时，并假设请求丢失。客户端需要等待实际的响应才能完成此操作。
    Processing(102),

    // 请求已被接受，但尚未处理完成。
    Accepted(202),




    // Category kHttpErrClient (E4 级)

    //由于语法错误，服务器不会处理来自客户端的请求。  不应在没有修改的情况下重复请求
    BadRequest(400),

    //未认证 ：客户端必须认证自身以获得请求的响应。
    //  收到的用户身份验证凭据不正确或未提供。
    Unauthorized(401),

    // 禁止  服务器理解请求，但拒绝满足。
    Forbidden(403),

    //找不到   资源由客户端请求找不到
    NotFound(404),

    // 方式不对    服务器知道请求方法，但目标资源不支持此方法。
    MethodNotAllowed(405),

    // 超时。   如果请求耗时超过服务器的准备等待时间，服务器可能发送此响应。
    RequestTimeout(408),


    // Category kHttpErrServer (E5 级)

    // 服务器不知道如何处理请求。
    InternalServerError(500),

    // 服务器不理解请求的方法，并且无法支持其用于对任何资源的请求。
    NotImplemented(501),

    //作为网关或代理服务器的服务器从上游服务器接收到无效响应。
    BadGateway(502),

    // 服务器暂时超载或停机进行维护。  这是临时状态。
    ServiceUnavailable(503),

    // 当服务器作为网关并且无法及时从上游获得请求时，服务器也可能发送此状态代码。 也可作为超时。
    GatewayTimeout(504)


}
