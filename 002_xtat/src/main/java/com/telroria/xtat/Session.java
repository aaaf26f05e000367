package com.telroria.xtat;

/**
 * Session values in force when a cursor ran, as set by the header lines of the trace (SESSION ID,
 * CLIENT ID, SERVICE NAME, MODULE NAME, ACTION NAME, CLIENT DRIVER, CONTAINER ID). A null value is
 * not set.
 * 
 */
public final class Session {

  public String sessionId;
  public String clientId;
  public String serviceName;
  public String moduleName;
  public String actionName;
  public String clientDriver;
  public String containerId;

  /**
   * A copy that later header lines do not change.
   */
  public Session copy() {
    Session session = new Session();
    session.sessionId = sessionId;
    session.clientId = clientId;
    session.serviceName = serviceName;
    session.moduleName = moduleName;
    session.actionName = actionName;
    session.clientDriver = clientDriver;
    session.containerId = containerId;
    return session;
  }

  /**
   * One element per value that is set, each text in CDATA; "" when none is set.
   */
  public String toXml() {
    StringBuffer xml = new StringBuffer();
    append(xml, "session_id", sessionId);
    append(xml, "client_id", clientId);
    append(xml, "service_name", serviceName);
    append(xml, "module_name", moduleName);
    append(xml, "action_name", actionName);
    append(xml, "client_driver", clientDriver);
    append(xml, "container_id", containerId);
    return xml.toString();
  }

  private static void append(StringBuffer xml, String element, String value) {
    if (value != null && value.length() > 0) {
      xml.append("\n<" + element + ">" + Utils.toCdata(value) + "</" + element + ">");
    }
  }
}
