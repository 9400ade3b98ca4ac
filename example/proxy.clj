;; Hosts the servlet in embedded Jetty: proxies every request on PORT to TARGET plus its path and query.
;; Usage: clojure.main example/proxy.clj PORT TARGET
(import '(org.eclipse.jetty.server Server)
        '(org.eclipse.jetty.servlet ServletContextHandler ServletHolder)
        '(puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy ProxyServlet$ff19274a))

(let [[port target] *command-line-args*
      servlet (new ProxyServlet$ff19274a)
      context (ServletContextHandler.)
      server (Server. (Integer/parseInt port))]
  (init-proxy servlet {"rewriteTarget" (fn [this req]
                                         (str target (.getRequestURI req)
                                              (when-let [query (.getQueryString req)] (str "?" query))))})
  (.addServlet context (ServletHolder. servlet) "/*")
  (.setHandler server context)
  (.start server)
  (.join server))
