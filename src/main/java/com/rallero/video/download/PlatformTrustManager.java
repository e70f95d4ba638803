/*
 * Checks certificates by passing each call to the platform's default X509 trust manager, which is
 * found through TrustManagerFactory once at construction. If no such manager could be loaded, both
 * checks throw CertificateException and getAcceptedIssuers returns an empty array.
 */
package com.rallero.video.download;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Every check is passed to the platform's default X509 trust manager; socketFactory is only
 * stored.
 */
final class PlatformTrustManager
  implements X509TrustManager
{
  final DownloadUtils.PlatformSslSocketFactory socketFactory;
  
  private final X509TrustManager platformTrustManager;
  
  PlatformTrustManager(DownloadUtils.PlatformSslSocketFactory socketFactory)
  {
    this.socketFactory = socketFactory;
    this.platformTrustManager = loadPlatformTrustManager();
  }
  
  // The system's default trust manager, or null if none is available
  private static X509TrustManager loadPlatformTrustManager()
  {
    try
    {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory use the platform's default trust store.
      factory.init((KeyStore) null);
      // The first X509TrustManager the factory offers is the one used.
      for (TrustManager manager : factory.getTrustManagers()) {
        if (manager instanceof X509TrustManager) {
          return (X509TrustManager) manager;
        }
      }
    }
    catch (GeneralSecurityException e)
    {
      // A failed lookup leaves platformTrustManager null, which makes each check method throw.
      return null;
    }
    return null;
  }
  
  @Override
  public final void checkClientTrusted(X509Certificate[] cert, String authType)
    throws CertificateException
  {
    if (this.platformTrustManager == null) {
      throw new CertificateException("No trust manager available");
    }
    this.platformTrustManager.checkClientTrusted(cert, authType);
  }
  
  @Override
  public final void checkServerTrusted(X509Certificate[] cert, String authType)
    throws CertificateException
  {
    if (this.platformTrustManager == null) {
      throw new CertificateException("No trust manager available");
    }
    this.platformTrustManager.checkServerTrusted(cert, authType);
  }
  
  @Override
  public final X509Certificate[] getAcceptedIssuers()
  {
    if (this.platformTrustManager == null) {
      return new X509Certificate[0];
    }
    return this.platformTrustManager.getAcceptedIssuers();
  }
}
