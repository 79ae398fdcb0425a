package net.cyrevia.app;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/** The device's network, for the host: names resolve through the JVM, as Robolectric's cannot. */
@Implements(Network.class)
public class ResolvingNetwork extends ShadowNetwork {
  @Implementation
  protected InetAddress[] getAllByName(String host) throws UnknownHostException {
    return InetAddress.getAllByName(host);
  }
}
