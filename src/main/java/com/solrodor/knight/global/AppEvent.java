/*
 * Carries one event kind from EventType, a message string and an optional data object, and is
 * posted through EventBus by BusMessageManager. Type and message are fixed at construction, and
 * nothing here changes data afterwards.
 */
package com.solrodor.knight.global;

/**
 * @apiNote 拥有 {@link AppEvent#type} 的事件
 */
public class AppEvent {

  public enum EventType {

    /** 注销登录 **/
    LOGOUT,

    /** 取消登录页 **/
    LOGIN_CANCEL,

    /** 关闭饿百异常信息页 **/
    ORDERELEMEEXCEPTIONACTIVITY_CLOSE,

    /** 刷新活跃订单详情页**/
    ORDERDETAIL_REFRESH,

    Background,
    Foreground,
    OrderGrab,
   ;
  }


  private final EventType type;
  /** 消息描述 */
  private final String message;

  /** 对象数据，可为空。一般用于EventBus通信 **/
  private Object data;

  /**
   * Leaves data null; use the three-argument constructor to attach a payload.
   */
  public AppEvent(EventType type, String message) {
    this.type = type;
    this.message = message;
  }

  public AppEvent(EventType type, String message,Object dataObject) {
    this.type = type;
    this.message = message;
    this.data=dataObject;
  }


  public EventType getType() {
    return type;
  }

  public String getMessage() {
    return message;
  }

  public Object getData() {
    return data;
  }

}
