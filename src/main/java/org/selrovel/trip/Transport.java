package org.selrovel.trip;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;

/**
 * Serves the registry's objects at a URI's host and port, and invokes them as a client.
 */
public class Transport {

  private final URI uri;
  private final Registry registry = new Registry();
  private ServerSocket serverSocket;

  /**
   * Creates a transport.
   *
   * @param uri the URI
   */
  public Transport(URI uri) {
    this.uri = uri;
  }

  /**
   * Gets the registry.
   *
   * @return the served objects
   */
  public Registry getRegistry() {
    return registry;
  }

  /**
   * Checks whether the transport listens.
   *
   * @return true if it listens
   */
  public boolean isAccepting() {
    return serverSocket != null && !serverSocket.isClosed();
  }

  /**
   * Listens and serves each client connection on its own thread.
   */
  public void accept() {
    try {
      serverSocket = new ServerSocket(uri.getPort(), 0, InetAddress.getByName(uri.getHost()));
    }
    catch (IOException ex) {
      throw new TripRuntimeException("cannot listen on " + uri, ex);
    }
    new Thread(() -> {
      while (isAccepting()) {
        try {
          Socket socket = serverSocket.accept();
          new Thread(() -> serve(socket)).start();
        }
        catch (IOException ex) {
          // thrown on close, ending the loop
        }
      }
    }).start();
  }

  /**
   * Stops listening.
   */
  public void close() {
    try {
      if (serverSocket != null) {
        serverSocket.close();
      }
    }
    catch (IOException ex) {
      throw new TripRuntimeException("cannot close " + uri, ex);
    }
  }

  /**
   * Invokes a method of an object registered at the server.
   *
   * @param name the object's name
   * @param method the method's name
   * @param args the arguments
   * @return the result
   * @throws Exception what the method threw
   */
  public Object invoke(String name, String method, Object... args) throws Exception {
    Object[] reply;
    try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
      new ObjectOutputStream(socket.getOutputStream()).writeObject(new Object[] {name, method, args});
      reply = (Object[]) new ObjectInputStream(socket.getInputStream()).readObject();
    }
    catch (IOException ex) {
      throw new TripRuntimeException("cannot invoke " + uri, ex);
    }
    if ((Boolean) reply[1]) {
      throw (Exception) reply[0];
    }
    return reply[0];
  }

  private void serve(Socket socket) {
    try (socket) {
      Object[] request = (Object[]) new ObjectInputStream(socket.getInputStream()).readObject();
      Object target = registry.lookup((String) request[0]);
      Object[] args = (Object[]) request[2];
      Object[] reply = {new TripRuntimeException("no " + request[0] + "." + request[1], null), true};
      for (Method method : target == null ? new Method[0] : target.getClass().getMethods()) {
        if (method.getName().equals(request[1]) && method.getParameterCount() == args.length) {
          try {
            reply = new Object[] {method.invoke(target, args), false};
          }
          catch (InvocationTargetException ex) {
            reply[0] = ex.getCause();
          }
          catch (ReflectiveOperationException | RuntimeException ex) {
            reply[0] = ex;
          }
          break;
        }
      }
      new ObjectOutputStream(socket.getOutputStream()).writeObject(reply);
    }
    catch (IOException | ClassNotFoundException ex) {
      // the client reports the missing reply
    }
  }

}
