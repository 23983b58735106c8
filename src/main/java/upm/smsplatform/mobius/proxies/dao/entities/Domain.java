/*
 * Holds one row of shortlink_domain, with each field tied to its column by the Column annotation
 * so the jdbc helper can fill and read it. Dao reads these rows and writes back the verification,
 * IP, timestamp and blocked values taken from an instance.
 */
package upm.smsplatform.mobius.proxies.dao.entities;

import java.io.Serializable;
import java.sql.Timestamp;

import upm.commons.jdbc.annotation.Column;
import upm.commons.jdbc.annotation.Table;

/**
 * equals and hashCode are not overridden, so Dao's pending sets tell instances apart by identity:
 * two objects with the same domain_id are both queued and both written.
 */
@Table(name = "shortlink_domain")
public class Domain implements Serializable {
  /**
   * Key that Dao matches in the where clause of every domain update and in getDomain.
   */
  @Column(name = "domain_id")
  int domainId;
  @Column(name = "domain_name")
  String domainName;
  /**
   * A long, unlike the int ids around it.
   */
  @Column(name = "last_link_id")
  long lastLinkId;
  @Column(name = "customer_id")
  int customerId;
  /**
   * Together with verifyTs, decides in Dao whether last_valid_ts is moved to verifyTs or kept.
   */
  @Column(name = "verify_result")
  boolean verifyResult;
  @Column(name = "verify_message")
  String verifyMessage;
  @Column(name = "verify_ts")
  Timestamp verifyTs;
  /**
   * Boxed, so unlike the primitive id fields it can hold null.
   */
  @Column(name = "domain_registrar_account_id")
  Integer domainRegistrarAccountId;
  /**
   * Address as text; Dao casts it to inet on write, so it must be a value PostgreSQL accepts as
   * inet, or null.
   */
  @Column(name = "dns_ip")
  String dnsIp;
  @Column(name = "create_ts")
  Timestamp createTs;
  @Column(name = "last_use_ts")
  Timestamp lastUseTs;
  @Column(name = "last_valid_ts")
  Timestamp lastValidTs;
  /**
   * Written back only by the full status flush, not by the timestamp-and-IP flush.
   */
  @Column(name = "blocked")
  boolean blocked;

  public int getDomainId() {
    return domainId;
  }

  public void setDomainId(int domainId) {
    this.domainId = domainId;
  }

  public String getDomainName() {
    return domainName;
  }

  public void setDomainName(String domainName) {
    this.domainName = domainName;
  }

  public long getLastLinkId() {
    return lastLinkId;
  }

  public void setLastLinkId(long lastLinkId) {
    this.lastLinkId = lastLinkId;
  }

  public int getCustomerId() {
    return customerId;
  }

  public void setCustomerId(int customerId) {
    this.customerId = customerId;
  }

  public boolean isVerifyResult() {
    return verifyResult;
  }

  public void setVerifyResult(boolean verifyResult) {
    this.verifyResult = verifyResult;
  }

  public String getVerifyMessage() {
    return verifyMessage;
  }

  public void setVerifyMessage(String verifyMessage) {
    this.verifyMessage = verifyMessage;
  }

  public Timestamp getVerifyTs() {
    return verifyTs;
  }

  public void setVerifyTs(Timestamp verifyTs) {
    this.verifyTs = verifyTs;
  }

  public Integer getDomainRegistrarAccountId() {
    return domainRegistrarAccountId;
  }

  public void setDomainRegistrarAccountId(Integer domainRegistrarAccountId) {
    this.domainRegistrarAccountId = domainRegistrarAccountId;
  }

  public String getDnsIp() {
    return dnsIp;
  }

  public void setDnsIp(String dnsIp) {
    this.dnsIp = dnsIp;
  }

  public Timestamp getCreateTs() {
    return createTs;
  }

  public void setCreateTs(Timestamp createTs) {
    this.createTs = createTs;
  }

  public Timestamp getLastUseTs() {
    return lastUseTs;
  }

  public void setLastUseTs(Timestamp lastUseTs) {
    this.lastUseTs = lastUseTs;
  }

  public Timestamp getLastValidTs() {
    return lastValidTs;
  }

  public void setLastValidTs(Timestamp lastValidTs) {
    this.lastValidTs = lastValidTs;
  }

  public boolean isBlocked() {
    return blocked;
  }

  public void setBlocked(boolean blocked) {
    this.blocked = blocked;
  }

  /**
   * Lists every mapped field, so the message, name, timestamps, IP and registrar id print as null
   * when unset.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Domain{");
    sb.append("domainId=").append(domainId);
    sb.append(", domainName=").append(domainName);
    sb.append(", lastLinkId=").append(lastLinkId);
    sb.append(", customerId=").append(customerId);
    sb.append(", verifyResult=").append(verifyResult);
    sb.append(", verifyMessage=").append(verifyMessage);
    sb.append(", verifyTs=").append(verifyTs);
    sb.append(", domainRegistrarAccountId=").append(domainRegistrarAccountId);
    sb.append(", dnsIp=").append(dnsIp);
    sb.append(", createTs=").append(createTs);
    sb.append(", lastUseTs=").append(lastUseTs);
    sb.append(", lastValidTs=").append(lastValidTs);
    sb.append(", blocked=").append(blocked);
    sb.append('}');
    return sb.toString();
  }
}
