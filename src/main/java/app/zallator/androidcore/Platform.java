/*
 * Callbacks that the native client gets from the host: the Platform passed to
 * Androidcore.newClient or the Client constructor supplies them. openTunnel returns an int,
 * protect takes a descriptor and reports success as a boolean, and saveState hands over a string
 * to keep.
 */
package app.zallator.androidcore;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface Platform {
  
  int openTunnel();
  
  boolean protect(int fd);
  
  /**
   * Declared to throw keystore and cipher exceptions, so an implementation may use the Android
   * keystore and javax.crypto while storing the state.
   */
  void saveState(String state) throws InvalidAlgorithmParameterException,
                                        InvalidKeyException,
                                        KeyStoreException,
                                        NoSuchAlgorithmException,
                                        NoSuchProviderException,
                                        UnrecoverableKeyException,
                                        BadPaddingException,
                                        IllegalBlockSizeException,
                                        NoSuchPaddingException;
}
