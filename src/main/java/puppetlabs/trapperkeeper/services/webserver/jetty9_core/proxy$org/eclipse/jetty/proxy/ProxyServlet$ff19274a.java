/*
 * Extends Jetty's ProxyServlet so that any overridden method can be replaced at runtime by a
 * Clojure fn, found by method name in a persistent map held in one volatile field. Callers install
 * the map with __initClojureFnMappings and may merge in more entries with
 * __updateClojureFnMappings. Each override then reads the map, calls the fn with this instance
 * first and the method's own arguments after it, and converts the result to the Java return type.
 * An empty or absent map gives plain ProxyServlet behaviour, and overloads that share a name, such
 * as service, init and log, share one map entry.
 */
package puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.Numbers;
import clojure.lang.RT;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentProvider;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.log.Logger;

// Each override calls the Clojure fn mapped to its method name, or the superclass when none is mapped.
public class ProxyServlet$ff19274a extends ProxyServlet implements IProxy 
{
  /**
   * Null until __initClojureFnMappings runs; RT.get on a null map returns null, so until then
   * every method falls through to the superclass. Being volatile, a map swapped in by init or
   * update is seen by request threads on their next lookup, and each call reads the field once, so
   * it uses one map from start to end.
   */
  private volatile IPersistentMap __clojureFnMap;

  /**
   * Serialization fails in both directions, with the class name as the message, so instances and
   * their fn maps can't be written or read through Java object streams.
   */
  private void writeObject(ObjectOutputStream out) throws NotSerializableException
  {
    throw new NotSerializableException("puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy.ProxyServlet$ff19274a");
  }

  private void readObject(ObjectInputStream in) throws NotSerializableException
  {
    throw new NotSerializableException("puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy.ProxyServlet$ff19274a");
  }

  /**
   * Replaces the whole map; keys are method-name strings and values are IFn. Passing an empty map
   * sends every method back to the superclass.
   */
  public void __initClojureFnMappings(IPersistentMap map)
  {
    this.__clojureFnMap = map;
  }

  /**
   * Merges rather than replaces: cons of a map onto a persistent map adds each entry, and a new
   * entry wins over an old one under the same key, so merging {"doGet" f} into {"doGet" g, "log"
   * h} yields {"doGet" f, "log" h}. It calls cons on the current map directly, so
   * __initClojureFnMappings must have run first, or this throws NullPointerException.
   */
  public void __updateClojureFnMappings(IPersistentMap map)
  {
    this.__clojureFnMap = (IPersistentMap)this.__clojureFnMap.cons(map);
  }

  /**
   * Returns the current map itself; since persistent maps are immutable, a caller can't change
   * dispatch through this reference and must use the two setters.
   */
  public IPersistentMap __getClojureFnMappings()
  {
    return this.__clojureFnMap;
  }

  // Routed through the overridable newProxyResponseListenerFromFn.
  public Response.Listener newProxyResponseListener(HttpServletRequest request, HttpServletResponse response)
  {
    return newProxyResponseListenerFromFn(request, response);
  }

  /**
   * The fn gets the raw buffer plus offset and length boxed as Integer, so bytes 10 through 14
   * arrive as buffer, 10, 5. When a fn is mapped, the superclass method is not called at all,
   * including anything it would do with callback.
   */
  public void onResponseContent(HttpServletRequest request, HttpServletResponse response, Response serverResponse, byte[] buffer, int offset, int length, Callback callback)
  {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "onResponseContent");
    if (fn != null) {
      fn.invoke(this, request, response, serverResponse, buffer, Integer.valueOf(offset), Integer.valueOf(length), callback);
    }
    else {
      super.onResponseContent(request, response, serverResponse, buffer, offset, length, callback);
    }
  }

  /**
   * The fn's result is cast to java.util.Set; a Clojure set satisfies this, while a vector or list
   * throws ClassCastException.
   */
  public Set findConnectionHeaders(HttpServletRequest request)
  {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "findConnectionHeaders");
    if (fn != null) return (Set)fn.invoke(this, request);
    return super.findConnectionHeaders(request);
  }

  /**
   * The fn's result is read as any Number and narrowed with intValue, so a Clojure Long works; a
   * value beyond int range wraps, for example 4294967297 becomes 1.
   */
  public int getRequestId(HttpServletRequest request) {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "getRequestId");
    if (fn != null) return ((Number)fn.invoke(this, request)).intValue();
    return super.getRequestId(request);
  }

  /**
   * A mapped fn takes over the whole failure handling for the outgoing request, so whatever
   * response the superclass would send is not sent.
   */
  public void onClientRequestFailure(HttpServletRequest request, Request proxyRequest, HttpServletResponse response, Throwable failure)
  {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "onClientRequestFailure");
    if (fn != null) fn.invoke(this, request, proxyRequest, response, failure);
    else super.onClientRequestFailure(request, proxyRequest, response, failure);
  }

  public void doTrace(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "doTrace");
    if (fn != null) fn.invoke(this, request, response);
    else super.doTrace(request, response);
  }

  /**
   * The key "log" is shared with the two-argument overload, so a mapped fn must accept both (this,
   * message) and (this, message, failure), or one of the calls throws ArityException.
   */
  public void log(String message) {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "log");
    if (fn != null) fn.invoke(this, message);
    else super.log(message);
  }

  /**
   * Distinct from the "createHttpClient" key, so mapping one of the two does not affect the other.
   */
  public HttpClient newHttpClient() {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "newHttpClient");
    if (fn != null) return (HttpClient)fn.invoke(this);
    return super.newHttpClient();
  }

  /**
   * The port is boxed as Integer. The fn must return a java.lang.Boolean: nil throws
   * NullPointerException at booleanValue, and other truthy values, such as a string, throw
   * ClassCastException.
   */
  public boolean validateDestination(String host, int port) {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "validateDestination");
    if (fn != null) return ((Boolean)fn.invoke(this, host, Integer.valueOf(port))).booleanValue();
    return super.validateDestination(host, port);
  }

  /**
   * equals and hashCode use separate keys, so a fn mapped for one leaves the other on the
   * superclass.
   */
  public boolean equals(Object other)
  {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "equals");
    if (fn != null) return ((Boolean)fn.invoke(this, other)).booleanValue();
    return super.equals(other);
  }

  public String getViaHost() {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "getViaHost");
    if (fn != null) return (String)fn.invoke(this);
    return super.getViaHost();
  }

  public boolean hasContent(HttpServletRequest request) {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "hasContent");
    if (fn != null) return ((Boolean)fn.invoke(this, request)).booleanValue();
    return super.hasContent(request);
  }

  /**
   * Whatever String the fn returns, nil included, is passed back to ProxyServlet unchanged as the
   * header value.
   */
  public String filterServerResponseHeader(HttpServletRequest request, Response serverResponse, String headerName, String headerValue) {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "filterServerResponseHeader");
    if (fn != null) return (String)fn.invoke(this, request, serverResponse, headerName, headerValue);
    return super.filterServerResponseHeader(request, serverResponse, headerName, headerValue);
  }

  public void doOptions(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "doOptions");
    if (fn != null) fn.invoke(this, request, response);
    else super.doOptions(request, response);
  }

  public void onProxyResponseFailure(HttpServletRequest request, HttpServletResponse response, Response serverResponse, Throwable failure)
  {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "onProxyResponseFailure");
    if (fn != null) fn.invoke(this, request, response, serverResponse, failure);
    else super.onProxyResponseFailure(request, response, serverResponse, failure);
  }

  /**
   * When unmapped, HttpServlet's version casts the arguments and calls the HttpServletRequest
   * overload, which dispatches back into this class and looks up "service" again. A mapped fn
   * receives only this outer call, because super is never reached.
   */
  public void service(ServletRequest request, ServletResponse response) throws IOException, ServletException {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "service");
    if (fn != null) fn.invoke(this, request, response);
    else super.service(request, response);
  }

  /**
   * Both init overloads share the key "init", with two and one arguments. When unmapped,
   * GenericServlet stores config and then calls init(), which lands in the override below and
   * consults the map again. When mapped, super.init(config) never runs, so getServletConfig only
   * sees a config if the fn stores one.
   */
  public void init(ServletConfig config) throws ServletException {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "init");
    if (fn != null) fn.invoke(this, config);
    else super.init(config);
  }

  public void destroy() {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "destroy");
    if (fn != null) fn.invoke(this);
    else super.destroy();
  }

  public void copyRequestHeaders(HttpServletRequest request, Request proxyRequest) {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "copyRequestHeaders");
    if (fn != null) fn.invoke(this, request, proxyRequest);
    else super.copyRequestHeaders(request, proxyRequest);
  }

  public String getHostHeader() {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "getHostHeader");
    if (fn != null) return (String)fn.invoke(this);
    return super.getHostHeader();
  }

  public String getServletInfo() {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "getServletInfo");
    if (fn != null) return (String)fn.invoke(this);
    return super.getServletInfo();
  }

  public void doHead(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "doHead");
    if (fn != null) fn.invoke(this, request, response);
    else super.doHead(request, response);
  }

  public ServletContext getServletContext() {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "getServletContext");
    if (fn != null) return (ServletContext)fn.invoke(this);
    return super.getServletContext();
  }

  /**
   * The fn's result is cast to Jetty's Logger; any other type throws ClassCastException.
   */
  public Logger createLogger() {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "createLogger");
    if (fn != null) return (Logger)fn.invoke(this);
    return super.createLogger();
  }

  public void onProxyResponseSuccess(HttpServletRequest request, HttpServletResponse response, Response serverResponse) {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "onProxyResponseSuccess");
    if (fn != null) fn.invoke(this, request, response, serverResponse);
    else super.onProxyResponseSuccess(request, response, serverResponse);
  }

  public String getInitParameter(String name) {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "getInitParameter");
    if (fn != null) return (String)fn.invoke(this, name);
    return super.getInitParameter(name);
  }

  public Enumeration getInitParameterNames() {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "getInitParameterNames");
    if (fn != null) return (Enumeration)fn.invoke(this);
    return super.getInitParameterNames();
  }

  public void onContinue(HttpServletRequest request, Request proxyRequest) {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "onContinue");
    if (fn != null) fn.invoke(this, request, proxyRequest);
    else super.onContinue(request, proxyRequest);
  }

  public void addViaHeader(Request proxyRequest) {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "addViaHeader");
    if (fn != null) fn.invoke(this, proxyRequest);
    else super.addViaHeader(proxyRequest);
  }

  /**
   * The fn's result is cast to ContentProvider and becomes the body source for proxyRequest, with
   * nil passed through as null.
   */
  public ContentProvider proxyRequestContent(HttpServletRequest request, HttpServletResponse response, Request proxyRequest) throws IOException {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "proxyRequestContent");
    if (fn != null) return (ContentProvider)fn.invoke(this, request, response, proxyRequest);
    return super.proxyRequestContent(request, response, proxyRequest);
  }

  public void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "doPut");
    if (fn != null) fn.invoke(this, request, response);
    else super.doPut(request, response);
  }

  /**
   * Same Boolean rule as validateDestination: the fn must return true or false.
   */
  public boolean expects100Continue(HttpServletRequest request) {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "expects100Continue");
    if (fn != null) return ((Boolean)fn.invoke(this, request)).booleanValue();
    return super.expects100Continue(request);
  }

  /**
   * Read as any Number and widened or narrowed with longValue, so a Clojure Long or Integer both
   * work.
   */
  public long getTimeout() {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "getTimeout");
    if (fn != null) return ((Number)fn.invoke(this)).longValue();
    return super.getTimeout();
  }

  public String getServletName() {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "getServletName");
    if (fn != null) return (String)fn.invoke(this);
    return super.getServletName();
  }

  public HttpClient getHttpClient() {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "getHttpClient");
    if (fn != null) return (HttpClient)fn.invoke(this);
    return super.getHttpClient();
  }

  /**
   * Looks up the key "newProxyResponseListener", not its own name, so one entry controls both
   * entry points. The fallback calls super.newProxyResponseListener directly, not this class's
   * override, which would route straight back here without end.
   */
  public Response.Listener newProxyResponseListenerFromFn(HttpServletRequest request, HttpServletResponse response) {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "newProxyResponseListener");
    if (fn != null) return (Response.Listener)fn.invoke(this, request, response);
    return super.newProxyResponseListener(request, response);
  }

  public String rewriteTarget(HttpServletRequest request) {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "rewriteTarget");
    if (fn != null) return (String)fn.invoke(this, request);
    return super.rewriteTarget(request);
  }

  /**
   * Narrowed with intValue like getRequestId, so a Long hash such as 4294967297 returns 1.
   */
  public int hashCode() {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "hashCode");
    if (fn != null) return ((Number)fn.invoke(this)).intValue();
    return super.hashCode();
  }

  /**
   * Shares the "log" entry with the one-argument overload and passes failure as the third fn
   * argument.
   */
  public void log(String message, Throwable failure) {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "log");
    if (fn != null) fn.invoke(this, message, failure);
    else super.log(message, failure);
  }

  public String toString() {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "toString");
    if (fn != null) return (String)fn.invoke(this);
    return super.toString();
  }

  public long getLastModified(HttpServletRequest request) {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "getLastModified");
    if (fn != null) return ((Number)fn.invoke(this, request)).longValue();
    return super.getLastModified(request);
  }

  /**
   * Also consulted on the inner call made by the ServletRequest overload, so an unmapped request
   * passes through both lookups before reaching ProxyServlet.
   */
  public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "service");
    if (fn != null) fn.invoke(this, request, response);
    else super.service(request, response);
  }

  /**
   * Cast to Set like getBlackListHosts; a Clojure set of host strings satisfies the cast.
   */
  public Set getWhiteListHosts() {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "getWhiteListHosts");
    if (fn != null) return (Set)fn.invoke(this);
    return super.getWhiteListHosts();
  }

  public ServletConfig getServletConfig() {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "getServletConfig");
    if (fn != null) return (ServletConfig)fn.invoke(this);
    return super.getServletConfig();
  }

  public void onProxyRewriteFailed(HttpServletRequest request, HttpServletResponse response) {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "onProxyRewriteFailed");
    if (fn != null) fn.invoke(this, request, response);
    else super.onProxyRewriteFailed(request, response);
  }

  public void onServerResponseHeaders(HttpServletRequest request, HttpServletResponse response, Response serverResponse) {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "onServerResponseHeaders");
    if (fn != null) fn.invoke(this, request, response, serverResponse);
    else super.onServerResponseHeaders(request, response, serverResponse);
  }

  /**
   * May throw ServletException only when falling through to super; a mapped fn's exceptions
   * propagate as thrown.
   */
  public HttpClient createHttpClient() throws ServletException {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "createHttpClient");
    if (fn != null) return (HttpClient)fn.invoke(this);
    return super.createHttpClient();
  }

  public void sendProxyRequest(HttpServletRequest request, HttpServletResponse response, Request proxyRequest) {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "sendProxyRequest");
    if (fn != null) fn.invoke(this, request, response, proxyRequest);
    else super.sendProxyRequest(request, response, proxyRequest);
  }

  public void addXForwardedHeaders(HttpServletRequest request, Request proxyRequest) {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "addXForwardedHeaders");
    if (fn != null) fn.invoke(this, request, proxyRequest);
    else super.addXForwardedHeaders(request, proxyRequest);
  }

  /**
   * Reached from GenericServlet.init(config) when that overload is unmapped, so a fn mapped under
   * "init" is called here with only this instance.
   */
  public void init()
    throws ServletException
  {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "init");
    if (fn != null) fn.invoke(this);
    else super.init();
  }

  public void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "doDelete");
    if (fn != null) fn.invoke(this, request, response);
    else super.doDelete(request, response);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "doPost");
    if (fn != null) fn.invoke(this, request, response);
    else super.doPost(request, response);
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "doGet");
    if (fn != null) fn.invoke(this, request, response);
    else super.doGet(request, response);
  }

  /**
   * The long is boxed through Numbers.num, so 30000 reaches the fn as a Long, matching how
   * getTimeout reads it back with longValue.
   */
  public void setTimeout(long timeout) {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "setTimeout");
    if (fn != null) fn.invoke(this, Numbers.num(timeout));
    else super.setTimeout(timeout);
  }

  /**
   * The fn's result is returned as is, with no cast, so any object, nil included, becomes the
   * clone.
   */
  public Object clone() throws CloneNotSupportedException {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "clone");
    if (fn != null) return fn.invoke(this);
    return super.clone();
  }

  /**
   * The status is boxed as Integer, so a bad gateway arrives as 502. A mapped fn replaces the
   * error response, so it must write any status itself.
   */
  public void sendProxyResponseError(HttpServletRequest request, HttpServletResponse response, int status) {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "sendProxyResponseError");
    if (fn != null) fn.invoke(this, request, response, Integer.valueOf(status));
    else super.sendProxyResponseError(request, response, status);
  }

  /**
   * A mapped fn replaces the superclass call that adds the proxy headers, so if the fn does not
   * call addViaHeader or addXForwardedHeaders itself, those headers are not added here.
   */
  public void addProxyHeaders(HttpServletRequest request, Request proxyRequest) {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "addProxyHeaders");
    if (fn != null) fn.invoke(this, request, proxyRequest);
    else super.addProxyHeaders(request, proxyRequest);
  }

  /**
   * Same Set cast as getWhiteListHosts; a nil result is returned as null to the caller.
   */
  public Set getBlackListHosts() {
    IFn fn = (IFn)RT.get(this.__clojureFnMap, "getBlackListHosts");
    if (fn != null) return (Set)fn.invoke(this);
    return super.getBlackListHosts();
  }
}
