/*
 * Implements a request/reply protocol over Java serialization, one socket per call. invoke writes
 * {name, method, args} and reads {result or exception, thrown flag}. On the serving side, accept
 * starts a listener thread and gives each connection its own thread. There serve looks the name up
 * in the registry and calls a public method chosen by name and argument count through reflection.
 * Both streams swap objects whose type, or a supertype, has a creator: writing turns such an
 * object into its getter values, and reading rebuilds it through that creator.
 */
package org.selrovel.trip;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Serves the registry's objects at a URI's host and port, and invokes them as a client.
 */
public class Transport {

  /**
   * Keyed by the type named in each creator's annotation, so every creator class found by
   * ServiceLoader must carry that annotation. The map is filled once here and only read
   * afterwards.
   */
  private static final Map<Class<?>, TripInstanceCreator<?>> CREATORS = new HashMap<>();

  static {
    for (TripInstanceCreator<?> creator : ServiceLoader.load(TripInstanceCreator.class)) {
      CREATORS.put(creator.getClass().getAnnotation(TripInstanceCreatorService.class).value(), creator);
    }
  }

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
      // Binding to the URI's host limits listening to that address; a backlog of 0 makes
      // ServerSocket use its default.
      serverSocket = new ServerSocket(uri.getPort(), 0, InetAddress.getByName(uri.getHost()));
    }
    catch (IOException ex) {
      throw new TripRuntimeException("cannot listen on " + uri, ex);
    }
    // The loop ends after close: accept then throws, and isAccepting turns false.
    new Thread(() -> {
      while (isAccepting()) {
        try {
          Socket socket = serverSocket.accept();
          // Each connection gets its own thread; serve closes the socket when it is done.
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
    // The reply must be read before the try closes the socket.
    try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
      output(socket).writeObject(new Object[] {name, method, args});
      reply = (Object[]) input(socket).readObject();
    }
    catch (IOException ex) {
      throw new TripRuntimeException("cannot invoke " + uri, ex);
    }
    // A true flag means reply[0] was thrown or built on the server, so it is rethrown here instead
    // of being returned.
    if ((Boolean) reply[1]) {
      throw (Exception) reply[0];
    }
    return reply[0];
  }

  private void serve(Socket socket) {
    try (socket) {
      Object[] request = (Object[]) input(socket).readObject();
      // Once the transport is closed, requests still in progress find no target and get the error
      // reply.
      Object target = isAccepting() ? registry.lookup((String) request[0]) : null;
      Object[] args = (Object[]) request[2];
      // This flagged default is sent when there is no target or no matching method. Only a
      // successful call replaces the whole array, so every failure path keeps the true flag.
      Object[] reply = {new TripRuntimeException("no " + request[0] + "." + request[1], null), true};
      // The first public method, in getMethods order, with the requested name and argument count
      // is chosen; argument types are left to invoke.
      for (Method method : target == null ? new Method[0] : target.getClass().getMethods()) {
        if (method.getName().equals(request[1]) && method.getParameterCount() == args.length) {
          try {
            reply = new Object[] {method.invoke(target, args), false};
          }
          catch (InvocationTargetException ex) {
            // Unwrapping lets the client see the method's own exception, such as the driver's
            // SQLException thrown from login.
            reply[0] = ex.getCause();
          }
          catch (ReflectiveOperationException ex) {
            reply[0] = ex;
          }
          // Only the first matching method is tried, whether it succeeded or failed.
          break;
        }
      }
      output(socket).writeObject(reply);
    }
    catch (IOException | ClassNotFoundException ex) {
      // the client reports the missing reply
    }
  }

  private static ObjectOutputStream output(Socket socket) throws IOException {
    return new ObjectOutputStream(socket.getOutputStream()) {
      {
        // Without this, the stream never calls replaceObject.
        enableReplaceObject(true);
      }

      @Override
      protected Object replaceObject(Object obj) throws IOException {
        // Walks up the superclasses, so a subclass of a registered type is sent as that registered
        // type.
        for (Class<?> type = obj.getClass(); type != null; type = type.getSuperclass()) {
          if (CREATORS.containsKey(type)) {
            HashMap<TripComponent<?, ?>, Object> values = new HashMap<>();
            for (Method getter : type.getMethods()) {
              // Takes public no-argument methods named get followed by at least one more
              // character, excluding getClass; for example, getMessage becomes the component
              // message.
              if (getter.getName().matches("get(?!Class$).+") && getter.getParameterCount() == 0) {
                var component = new TripComponent<>(getter);
                try {
                  values.put(component, component.read(obj));
                }
                catch (ReflectiveOperationException ex) {
                  throw new IOException(ex);
                }
              }
            }
            // The values are written through this same stream, so they can be replaced in turn.
            return new Created(type, values);
          }
        }
        return obj;
      }
    };
  }

  private static ObjectInputStream input(Socket socket) throws IOException {
    return new ObjectInputStream(socket.getInputStream()) {
      {
        // Without this, the stream never calls resolveObject.
        enableResolveObject(true);
      }

      @Override
      protected Object resolveObject(Object obj) {
        if (obj instanceof Created created) {
          TripInstanceCreator creator = CREATORS.get(created.type);
          // Builds the object from the transported values only if the creator supports that for
          // the type; otherwise it creates one from the type alone and the values go unused.
          return creator.isCreationFromValuesSupported(created.type)
              ? creator.create(created.type, created.values) : creator.create(created.type);
        }
        return obj;
      }
    };
  }

  /**
   * Carries a type and its getter values from replaceObject on the writing side to resolveObject
   * on the reading side.
   */
  private record Created(Class<?> type, Map<TripComponent<?, ?>, Object> values) implements Serializable {
  }

}
