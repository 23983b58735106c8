package upm.smsplatform.mobius.proxies.dao.entities;

import java.io.Serializable;
import java.sql.Timestamp;

import upm.commons.jdbc.annotation.Column;
import upm.commons.jdbc.annotation.Table;

/**
 * Row of shortlink_proxy mapped by column annotations. Only status and last check time are
 * written back, by the DAO's batched proxy update.
 */
@Table(name = "shortlink_proxy")
public class Proxy implements Serializable {
  @Column(name = "proxy_id")
  int proxyId;
  @Column(name = "proxy_name")
  String proxyName;
  @Column(name = "proxy_ip")
  String proxyIp;
  /**
   * Boxed so that a proxy without a customer maps to null, the shared pool.
   */
  @Column(name = "customer_id")
  Integer customerId;
  /**
   * Holds the last check outcome as text, such as OK, Request Error, Invalid Response or
   * Inaccessible: with an HTTP code. The tests start rows at new.
   */
  @Column(name = "status")
  String status;
  /**
   * Null until the first check stores one. The DAO does not load disabled proxies, so they are not
   * checked.
   */
  @Column(name = "last_check_time")
  Timestamp lastCheckTime;

  public int getProxyId() {
    return proxyId;
  }

  public String getProxyName() {
    return proxyName;
  }

  public void setProxyName(String proxyName) {
    this.proxyName = proxyName;
  }

  public String getProxyIp() {
    return proxyIp;
  }

  public void setProxyIp(String proxyIp) {
    this.proxyIp = proxyIp;
  }

  public Integer getCustomerId() {
    return customerId;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public Timestamp getLastCheckTime() {
    return lastCheckTime;
  }

  public void setLastCheckTime(Timestamp lastCheckTime) {
    this.lastCheckTime = lastCheckTime;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Proxy{");
    sb.append("proxyId=").append(proxyId);
    sb.append(", proxyName=").append(proxyName);
    sb.append(", proxyIp=").append(proxyIp);
    sb.append(", customerId=").append(customerId);
    sb.append(", status=").append(status);
    sb.append(", lastCheckTime=").append(lastCheckTime);
    sb.append('}');
    return sb.toString();
  }
}
