/*
 * Tests a servlet class whose overridable methods are routed through a map of Clojure fns, used
 * both as a reverse proxy and as a forward proxy. One backend Jetty server and one HTTP client
 * start once for the class. Each test builds the servlet, installs fns evaluated from a Clojure
 * map literal, mounts it in its own Jetty server and sends requests through it. The fns record
 * what they see in the shared seen list, which the assertions check and the After hook clears
 * after stopping everything the test started. mount must run before forwardClient, because
 * forwardClient reads the proxyPort that mount sets.
 */
package puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy;

import static java.io.ObjectStreamConstants.*;
import static org.junit.Assert.*;

import clojure.java.api.Clojure;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;

import java.io.*;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.*;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.component.LifeCycle;
import org.junit.*;

// One test a job of ../shared/JOBS.md: the servlet is created with new, given Clojure fns with
// init-proxy, mounted at /* in embedded Jetty and asked over HTTP; a backend Jetty echoes what it got.
public class ProxyServletFnsTest
{
  /**
   * init-proxy replaces a proxy's whole fn map, update-proxy merges entries into it, and
   * proxy-mappings returns the map currently installed; the tests rely on all three behaviours.
   */
  static final IFn INIT_PROXY = Clojure.var("clojure.core", "init-proxy");
  static final IFn UPDATE_PROXY = Clojure.var("clojure.core", "update-proxy");
  static final IFn PROXY_MAPPINGS = Clojure.var("clojure.core", "proxy-mappings");
  /**
   * Synchronized because fns append to it from Jetty request threads while the test thread reads
   * it.
   */
  static final List<Object> seen = Collections.synchronizedList(new ArrayList<>());
  static Server backend;
  static int backendPort;
  static HttpClient client;
  /**
   * Instance state, so each test starts with an empty list; every server and client a test starts
   * is added here so it is stopped even when an assertion fails.
   */
  final List<LifeCycle> started = new ArrayList<>();
  int proxyPort;

  @BeforeClass
  public static void startBackendAndClient() throws Exception
  {
    // Port 0 lets the OS choose a free port, which is read back from the connector after start.
    backend = new Server(new InetSocketAddress("127.0.0.1", 0));
    backend.setHandler(new AbstractHandler() {
      public void handle(String target, org.eclipse.jetty.server.Request base, HttpServletRequest request, HttpServletResponse response) throws IOException
      {
        // Marking the request handled stops Jetty from falling through to its default 404
        // handling.
        base.setHandled(true);
        response.setStatus(201);
        response.setHeader("X-Backend", "yes");
        // The echo is "METHOD URI?query body via=... shaped=...". A missing query or header prints
        // as "null", and an empty body leaves two spaces before "via=", which the startsWith
        // checks below depend on.
        response.getWriter().print(request.getMethod() + " " + request.getRequestURI() + "?" + request.getQueryString() + " "
            + IO.toString(request.getInputStream()) + " via=" + request.getHeader("Via") + " shaped=" + request.getHeader("X-Shaped"));
      }
    });
    backend.start();
    backendPort = ((ServerConnector)backend.getConnectors()[0]).getLocalPort();
    client = new HttpClient();
    client.start();
  }

  @AfterClass
  public static void stopBackendAndClient() throws Exception
  {
    client.stop();
    backend.stop();
  }

  @After
  public void stopStarted() throws Exception
  {
    // seen is static, so clearing it after each test keeps one test's records out of the next
    // test's assertions.
    for (LifeCycle lifeCycle : started) lifeCycle.stop();
    seen.clear();
  }

  /** Evaluates a Clojure map literal in which seen (a List) and backend (the backend's base URL) are bound. */
  static IPersistentMap fns(String map)
  {
    // Wrapping the literal in a two-argument fn and evaluating it lets the map's fns close over
    // seen and the backend URL; the map's string keys are method names.
    IFn maker = (IFn)Clojure.var("clojure.core", "eval").invoke(Clojure.read("(fn [seen backend] " + map + ")"));
    return (IPersistentMap)maker.invoke(seen, "http://127.0.0.1:" + backendPort);
  }

  static ProxyServlet$ff19274a servlet(String map)
  {
    ProxyServlet$ff19274a servlet = new ProxyServlet$ff19274a();
    // With a null map nothing is installed, so calls go to the inherited Jetty behaviour; the
    // plain forward-proxy test depends on this.
    if (map != null) INIT_PROXY.invoke(servlet, fns(map));
    return servlet;
  }

  String mount(ProxyServlet$ff19274a servlet) throws Exception
  {
    Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(servlet), "/*");
    server.setHandler(context);
    server.start();
    started.add(server);
    proxyPort = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
    return "http://127.0.0.1:" + proxyPort;
  }

  /** A client that uses the last mounted servlet as its forward proxy. */
  HttpClient forwardClient() throws Exception
  {
    HttpClient forward = new HttpClient();
    // Through an HttpProxy the client sends absolute-form URIs to the servlet, so Jetty's own
    // rewriteTarget can resolve the destination.
    forward.getProxyConfiguration().getProxies().add(new HttpProxy("127.0.0.1", proxyPort));
    forward.start();
    started.add(forward);
    return forward;
  }

  @Test
  public void proxiesGetAndPostToTheMappedTarget() throws Exception
  {
    // rewriteTarget maps /a/b?x=1 to the backend base plus "/a/b?x=1". The listener fn records a
    // marker and then defers to the inherited listener through proxy-super.
    ProxyServlet$ff19274a servlet = servlet("{\"rewriteTarget\" (fn [this req] (.add seen this) (str backend (.getRequestURI req) \"?\" (.getQueryString req)))"
        + " \"newProxyResponseListener\" (fn [this req resp] (.add seen \"listener\") (proxy-super newProxyResponseListener req resp))}");
    String proxy = mount(servlet);
    ContentResponse get = client.GET(proxy + "/a/b?x=1");
    assertEquals(201, get.getStatus());
    assertEquals("yes", get.getHeaders().get("X-Backend"));
    assertTrue(get.getContentAsString().startsWith("GET /a/b?x=1  via="));
    ContentResponse post = client.POST(proxy + "/c?y=2").content(new StringContentProvider("hello")).send();
    assertTrue(post.getContentAsString().startsWith("POST /c?y=2 hello via="));
    // Each request records the servlet as this in rewriteTarget and then the listener marker, so
    // two requests give four entries in that order.
    assertEquals(Arrays.asList(servlet, "listener", servlet, "listener"), seen);
  }

  @Test
  public void actsAsPlainJettyForwardProxyBeforeAnyMap() throws Exception
  {
    mount(servlet(null));
    ContentResponse response = forwardClient().GET("http://127.0.0.1:" + backendPort + "/plain?q=1");
    assertEquals(201, response.getStatus());
    // Jetty's default Via value starts with "http/1.1 " followed by a host part, so only the
    // prefix is asserted.
    assertTrue(response.getContentAsString().startsWith("GET /plain?q=1  via=http/1.1 "));
  }

  @Test
  public void initReplacesUpdateMergesAndAMapSwappedWhileServingTakesEffect() throws Exception
  {
    ProxyServlet$ff19274a servlet = servlet(null);
    IPersistentMap info = fns("{\"getServletInfo\" (fn [this] \"info\")}");
    // update-proxy throws NullPointerException when no map has been installed yet.
    try {
      UPDATE_PROXY.invoke(servlet, info);
      fail("update before init");
    }
    catch (NullPointerException expected) {
    }
    INIT_PROXY.invoke(servlet, fns("{\"getServletInfo\" (fn [this] \"old\") \"getViaHost\" (fn [this] \"via\")"
        + " \"rewriteTarget\" (fn [this req] (str backend \"/one\"))}"));
    // Merging replaces getServletInfo with "info" but keeps getViaHost and rewriteTarget from the
    // first map.
    UPDATE_PROXY.invoke(servlet, info);
    assertEquals("info", servlet.getServletInfo());
    assertEquals("via", servlet.getViaHost());
    String proxy = mount(servlet);
    assertTrue(client.GET(proxy).getContentAsString().startsWith("GET /one"));
    IPersistentMap two = fns("{\"rewriteTarget\" (fn [this req] (str backend \"/two\"))}");
    // Replacing the map while the server runs affects the very next request. Because the new map
    // has no getServletInfo entry, the inherited method returns "".
    INIT_PROXY.invoke(servlet, two);
    assertTrue(client.GET(proxy).getContentAsString().startsWith("GET /two"));
    // assertSame shows the installed map is the same object that was passed in.
    assertSame(two, PROXY_MAPPINGS.invoke(servlet));
    assertEquals("", servlet.getServletInfo());
  }

  @Test
  public void fnsShapeTheOutgoingRequest() throws Exception
  {
    ProxyServlet$ff19274a servlet = servlet("{\"rewriteTarget\" (fn [this req] (str backend \"/shaped\"))"
        + " \"getViaHost\" (fn [this] \"fn-via\")"
        + " \"addXForwardedHeaders\" (fn [this req proxy-req] (.header proxy-req \"X-Shaped\" \"yes\"))"
        + " \"proxyRequestContent\" (fn [this req resp proxy-req] (org.eclipse.jetty.client.util.StringContentProvider. \"replaced\"))"
        + " \"setTimeout\" (fn [this timeout] (.add seen timeout))}");
    ContentResponse response = client.POST(mount(servlet)).content(new StringContentProvider("original")).send();
    // Trace: rewriteTarget gives /shaped with no query, which prints as "?null". The body
    // "original" is replaced by "replaced", Via becomes "http/1.1 fn-via", and
    // addXForwardedHeaders adds X-Shaped=yes.
    assertEquals("POST /shaped?null replaced via=http/1.1 fn-via shaped=yes", response.getContentAsString());
    servlet.setTimeout(5);
    // The long timeout reaches the fn boxed as a Long, so the list equals [5L]; an Integer 5 would
    // not compare equal.
    assertEquals(Arrays.asList(5L), seen);
  }

  @Test
  public void fnsShapeTheReturnedResponse() throws Exception
  {
    // The header filter returns nil for X-Backend and Content-Length, which drops them.
    // Content-Length has to go because " done" is appended, so the body length changes. The int
    // offset and length reach the fn boxed as Integer.
    ProxyServlet$ff19274a servlet = servlet("{\"rewriteTarget\" (fn [this req] (str backend \"/r\"))"
        + " \"filterServerResponseHeader\" (fn [this req server-resp name value] (when-not (#{\"X-Backend\" \"Content-Length\"} name) value))"
        + " \"onResponseContent\" (fn [this req resp server-resp buffer offset length callback] (.add seen (class offset)) (.add seen (class length))"
        + "   (.write (.getOutputStream resp) (.getBytes (.toUpperCase (String. buffer (int offset) (int length))))) (.succeeded callback))"
        + " \"onProxyResponseSuccess\" (fn [this req resp server-resp] (.write (.getOutputStream resp) (.getBytes \" done\")) (proxy-super onProxyResponseSuccess req resp server-resp))}");
    ContentResponse response = client.GET(mount(servlet));
    assertEquals(201, response.getStatus());
    assertNull(response.getHeaders().get("X-Backend"));
    // The uppercased echo turns "GET /r?null  via=" into "GET /R?NULL  VIA=".
    assertTrue(response.getContentAsString().startsWith("GET /R?NULL  VIA="));
    assertTrue(response.getContentAsString().endsWith(" done"));
    assertEquals(Arrays.asList(Integer.class, Integer.class), seen.subList(0, 2));
  }

  @Test
  public void fnsHandleFailures() throws Exception
  {
    int closedPort;
    // Binding a ServerSocket and then closing it leaves a port with nothing listening, so
    // connecting to it fails with ConnectException.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    // rewriteTarget returns nil for any URI except /down, which leads to onProxyRewriteFailed and
    // then a 403 through sendProxyResponseError.
    String proxy = mount(servlet("{\"rewriteTarget\" (fn [this req] (when (= \"/down\" (.getRequestURI req)) \"http://127.0.0.1:" + closedPort + "/\"))"
        + " \"onProxyRewriteFailed\" (fn [this req resp] (.add seen \"rewrite\") (proxy-super onProxyRewriteFailed req resp))"
        + " \"onProxyResponseFailure\" (fn [this req resp server-resp failure] (.add seen (class failure)) (proxy-super onProxyResponseFailure req resp server-resp failure))"
        + " \"sendProxyResponseError\" (fn [this req resp status] (.add seen status) (proxy-super sendProxyResponseError req resp status))}"));
    assertEquals(403, client.GET(proxy + "/none").getStatus());
    assertEquals(502, client.GET(proxy + "/down").getStatus());
    // Trace: /none records "rewrite" and then 403; /down records the ConnectException class and
    // then 502.
    assertEquals(Arrays.asList("rewrite", 403, ConnectException.class, 502), seen);
  }

  @Test
  public void fnsVetDestinationsForJettysOwnRewriting() throws Exception
  {
    // validateDestination rejects every host, so Jetty's own rewriting answers the forwarded
    // request with 403 after the fn records the host and the boxed port.
    ProxyServlet$ff19274a servlet = servlet("{\"validateDestination\" (fn [this host port] (.add seen host) (.add seen port) false)"
        + " \"getWhiteListHosts\" (fn [this] #{\"white\"})}");
    mount(servlet);
    assertEquals(403, forwardClient().GET("http://127.0.0.1:" + backendPort + "/vetted").getStatus());
    assertEquals(Arrays.asList("127.0.0.1", backendPort), seen);
    // The fn returns a Clojure set, which equals a Java Set holding the same element.
    assertEquals(Collections.singleton("white"), servlet.getWhiteListHosts());
  }

  @Test
  public void fnSuppliesTheHttpClientWhenTheServletStarts() throws Exception
  {
    // The fn's client is the one the servlet keeps when it starts, as the assertSame below shows.
    ProxyServlet$ff19274a servlet = servlet("{\"rewriteTarget\" (fn [this req] (str backend \"/client\"))"
        + " \"newHttpClient\" (fn [this] (let [client (org.eclipse.jetty.client.HttpClient.)] (.add seen client) client))}");
    assertEquals(201, client.GET(mount(servlet)).getStatus());
    assertSame(seen.get(0), servlet.getHttpClient());
  }

  @Test
  public void overloadsShareOneFnForLifecycleLoggingAndDispatch() throws Exception
  {
    // One fn per name with several arities serves every Java overload of that name, such as init()
    // and init(config), or log(msg) and log(msg, failure).
    ProxyServlet$ff19274a servlet = servlet("{\"init\" (fn ([this] (.add seen \"init\")) ([this config] (.add seen config) (proxy-super init config)))"
        + " \"log\" (fn ([this message] (.add seen message)) ([this message failure] (.add seen failure)))"
        + " \"getRequestId\" (fn [this req] 4294967298)"
        + " \"service\" (fn [this req resp] (.doGet this req resp))"
        + " \"doGet\" (fn [this req resp] (.add seen \"doGet\") (when resp (.print (.getWriter resp) \"answered\")))}");
    // During proxy-super the "init" entry is bypassed, so the nested init() reaches Jetty's setup
    // rather than the fn. That is why seen holds only the config before "doGet".
    assertEquals("answered", client.GET(mount(servlet)).getContentAsString());
    Exception failure = new Exception();
    servlet.init();
    servlet.log("message");
    servlet.log("message", failure);
    // Null arguments pass straight through to the fns; the when guard in doGet skips writing when
    // resp is nil.
    servlet.service((HttpServletRequest)null, (HttpServletResponse)null);
    // 4294967298 is 2^32 + 2, and narrowing it to int keeps the low 32 bits, which gives 2.
    assertEquals(2, servlet.getRequestId(null));
    assertTrue(seen.get(0) instanceof ServletConfig);
    assertEquals(Arrays.asList("doGet", "init", "message", failure, "doGet"), seen.subList(1, seen.size()));
  }

  @Test
  public void objectMethodsCallTheirFnsAndNarrowResults() throws Exception
  {
    ProxyServlet$ff19274a servlet = servlet("{\"equals\" (fn [this other] (= \"same\" other)) \"hashCode\" (fn [this] 4294967297)"
        + " \"toString\" (fn [this] \"servlet\") \"clone\" (fn [this] :clone)}");
    assertTrue(servlet.equals("same"));
    // The equals fn compares only against "same", so even self-comparison is false.
    assertFalse(servlet.equals(servlet));
    // 4294967297 is 2^32 + 1, which narrows to 1.
    assertEquals(1, servlet.hashCode());
    assertEquals("servlet", servlet.toString());
    // clone returns whatever its fn returns, here a keyword.
    assertEquals(Keyword.intern("clone"), servlet.clone());
  }

  @Test
  public void refusesSerializationBothWays() throws Exception
  {
    String name = ProxyServlet$ff19274a.class.getName();
    try {
      // Writing an instance must fail with a NotSerializableException whose message is the class
      // name.
      new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(servlet(null));
      fail("written");
    }
    catch (NotSerializableException e) {
      assertEquals(name, e.getMessage());
    }
    // A stream holding one instance of this class, with no fields of its own.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(STREAM_MAGIC);
    out.writeShort(STREAM_VERSION);
    out.writeByte(TC_OBJECT);
    out.writeByte(TC_CLASSDESC);
    out.writeUTF(name);
    // Using the class's own serialVersionUID keeps the descriptor valid, so reading gets as far as
    // the class's refusal.
    out.writeLong(ObjectStreamClass.lookup(ProxyServlet$ff19274a.class).getSerialVersionUID());
    // The flags declare a Serializable class that writes its own data; the field count written
    // next is zero.
    out.writeByte(SC_SERIALIZABLE | SC_WRITE_METHOD);
    out.writeShort(0);
    out.writeByte(TC_ENDBLOCKDATA);
    // A null superclass descriptor ends the class description; no object data follows.
    out.writeByte(TC_NULL);
    try {
      // Reading must fail the same way as writing, naming the class.
      new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
      fail("read");
    }
    catch (NotSerializableException e) {
      assertEquals(name, e.getMessage());
    }
  }
}
