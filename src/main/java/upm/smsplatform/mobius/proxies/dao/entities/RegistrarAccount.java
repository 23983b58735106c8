package upm.smsplatform.mobius.proxies.dao.entities;

import java.io.Serializable;

import upm.commons.jdbc.annotation.Column;
import upm.commons.jdbc.annotation.Table;

/**
 * Row of shortlink_registrar_account: where a registrar's API is reached, with which key, and the
 * DNS server that answers for the account's domains. Suspended accounts are not loaded.
 */
@Table(name = "shortlink_registrar_account")
public class RegistrarAccount implements Serializable {
  @Column(name = "registrar_account_id")
  int registrarAccountId;
  @Column(name = "api_url")
  String apiUrl;
  /**
   * Sent URL-encoded as the key query parameter. DomainRegistrar's debug log leaves the query out,
   * so the key is not logged.
   */
  @Column(name = "api_key")
  String apiKey;
  @Column(name = "dns_ip")
  String dnsIp;
  /**
   * There is no getter because the DAO skips suspended rows, so every loaded account has false
   * here.
   */
  @Column(name = "suspended")
  boolean suspended;

  public int getRegistrarAccountId() {
    return registrarAccountId;
  }

  public String getApiUrl() {
    return apiUrl;
  }

  public String getApiKey() {
    return apiKey;
  }

  public String getDnsIp() {
    return dnsIp;
  }
}
