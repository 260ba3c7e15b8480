/*
 * Checks whether TCP connections can be opened to hosts, one at a time or as batches, with a
 * timeout and a number of attempts. Every path ends in canConnectToHost(ConnectivityCheck,
 * boolean), which goes through a shared five-minute result cache unless force is set. It hands off
 * to canConnectToHostInternal, which opens and closes plain sockets. Host strings may carry
 * "host:port"; otherwise a Cassandra (9160) or ES (9300) default port is filled in and marked as
 * default. Batch checks are deduplicated into a set and run on a shared pool of eight daemon
 * threads, then collected in submission order.
 */
package com.brisavio.utils;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.brisavio.monitoring.NewRelicUtil;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Utility to check connections to remote hosts
 */
public class ConnectivityUtil {
    /**
     * Socket connect timeout in milliseconds for each attempt; with DEFAULT_RETRIES a host that
     * never answers can block up to about 5 × 5000 ms before failing.
     */
    public static final int DEFAULT_TIMEOUT = 5000;
    public static final int DEFAULT_RETRIES = 5;
    public final static int CASSANDRA_HECTOR_DEFAULT_PORT = 9160;
    public final static int ES_DEFAULT_PORT = 9300;

    /**
     * Shared result cache keyed by the whole ConnectivityCheck, so the same host and port checked
     * with a different timeout, retry count or default-port flag is a separate entry. Entries
     * expire five minutes after being written, and soft values may be dropped earlier under memory
     * pressure, which just forces a fresh check.
     */
    private static Cache<ConnectivityCheck, ConnectivityResult<Server>> connectivityCheckCache = CacheBuilder.newBuilder()
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .softValues()
            .build();

    /**
     * Fixed pool of eight threads used only by canConnectToHosts; at most eight checks run at once
     * and the rest queue.
     */
    private static ExecutorService threadPool = Executors.newFixedThreadPool(8, new ThreadFactory() {
        private ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory();
        @Override
        public Thread newThread(Runnable r) {
            Thread t = defaultThreadFactory.newThread(r);
            // Daemon threads keep a pending or idle check from holding the JVM open at shutdown.
            t.setDaemon(true);
            return t;
        }
    });

    private static Logger logger = LogManager.getLogger(ConnectivityUtil.class);

    /**
     * Check can connect to URL
     */
    public static ConnectivityResult<Server> canConnectToHost(URL url, boolean force){
        return canConnectToHost(url.getHost(),
                url.getPort() == -1 ? url.getDefaultPort() : url.getPort(), force);
    }

    /**
     * Check can connect to URL
     */
    public static ConnectivityResult<Server> canConnectToHost(URL url){
        return canConnectToHost(url, false);
    }

    /**
     * Check can connect to host
     */
    public static ConnectivityResult<Server> canConnectToHost(String hostName, int port) {
        return canConnectToHost(hostName, port, false);
    }

    /**
     * Check can connect to host
     */
    public static ConnectivityResult<Server> canConnectToHost(String hostName, int port, boolean force) {
        // The builder gets a port but no default-port flag, so build() marks it as not default;
        // timeout and retries stay at 5000 ms and 5.
        return canConnectToHost(ConnectivityCheckBuilder.newInstance().
                setHost(hostName).setPort(port).build(), force);
    }
    
    
    /**
     * Central entry point that every other check funnels through. Without force, the cache loader
     * runs the real check only on a miss or after expiry, and concurrent callers for an equal
     * check share one load. With force, the cache is bypassed and then overwritten with the fresh
     * result.
     */
    public static ConnectivityResult<Server> canConnectToHost(final ConnectivityCheck check, boolean force) {
        if(!force) {
            try {
                return connectivityCheckCache.get(check, new Callable<ConnectivityResult<Server>>() {
                    @Override
                    public ConnectivityResult<Server> call() throws Exception {
                        return canConnectToHostInternal(check);
                    }
                });
            } catch (Exception e) {
                // A failed cache load is only logged; control falls through to the direct check
                // below, so the caller still gets a result.
                logger.error(String.format("During put in cache error has happened: %s. ", e.getMessage()), e);
            }
        }
        ConnectivityResult<Server> result = canConnectToHostInternal(check);
        // Storing even forced results means a later non-forced call for an equal check sees this
        // fresh value.
        connectivityCheckCache.put(check, result);
        return result;
    }

    public static ConnectivityResult<Server> canConnectToHost(final ConnectivityCheck check){
        return canConnectToHost(check, false);
    }

    /**
     * Tries up to check.getRetries() connections, each on a new socket closed by
     * try-with-resources, and returns on the first success. Only the exception from the last
     * failed attempt is kept and its message is put in the failure result.
     */
    private static ConnectivityResult<Server> canConnectToHostInternal(ConnectivityCheck check) {

         // Start time is taken once before the loop, so the slowness check counts all attempts.
         // For example, a first attempt timing out at 5000 ms followed by a quick success is
         // reported as taking about 5000 ms.
         long time = System.currentTimeMillis();
         Exception exception = null;
         for (int i = 0 ; i < check.getRetries(); i++){
            try (Socket socket = new Socket()){
                InetSocketAddress socketAddress = new InetSocketAddress(check.getHost(), check.getPort());
                socket.connect(socketAddress, check.getTimeout());
                // Successes that took more than 500 ms are still returned as true, but are logged
                // as warnings and reported through NewRelicUtil.error.
                if(System.currentTimeMillis() - time > 500){
                    final String message = "Check connectivity for host " + check.getHost() + ":" + check.getPort() +
                            " took " + (System.currentTimeMillis() - time);
                    logger.warn(message);
                    NewRelicUtil.error(message);
                }
                return new ConnectivityResult<>(true,new Server(check.getHost(), check.getPort(), check.isDefaultPort()));
            }catch (Exception e){
                exception = e;
            }
        }
        // The exception is null only when the loop body never ran, i.e. retries is zero or
        // negative; that case falls to the else branch and the plain false result at the end.
        if (exception != null) {
            final String message = "Check connectivity to host " + check.getHost()
                + ":" + check.getPort()
                + " with " + check.getRetries() + " number of retries failed...";

            logger.error(message);
            NewRelicUtil.error(message);
            // The failure result carries the last attempt's exception message so callers can see
            // why the connection failed.
            return new ConnectivityResult<>(false, new Server(check.getHost(), check.getPort(), check.isDefaultPort()),
                exception.getMessage() );
        }else{
            if(System.currentTimeMillis() - time > 500) {
                logger.info("Check connectivity for host " + check.getHost() + ":" + check.getPort() +
                        " took " + (System.currentTimeMillis() - time));
            }
        }
        return new ConnectivityResult<>(false,new Server(check.getHost(), check.getPort(), check.isDefaultPort()));
    }

    /**
     * Check cassandra connection
     */
    public static ConnectivityResult<Server> canConnectToCassandraHost(String hostName, Integer port, boolean force) {
        // A null port means "use the Cassandra default", so 9160 is checked and flagged as a
        // default port; any given port is flagged as explicit.
        if (port == null) {
            return canConnectToHost(ConnectivityCheckBuilder.newInstance()
                    .setHost(hostName).setPort(CASSANDRA_HECTOR_DEFAULT_PORT).
                            setDefaultPort(true).build(), force);
        }
        return canConnectToHost(ConnectivityCheckBuilder.newInstance().setHost(hostName).
                setPort(port).setDefaultPort(false).build(), force);
    }

    /**
     * Check cassandra connection
     */
    public static ConnectivityResult<Server> canConnectToCassandraHost(String hostName, Integer port) {
        return canConnectToCassandraHost(hostName, port, false);
    }

    /**
     * Check ES connection can be established
     */
    public static ConnectivityResult<Server> canConnectToEsHost(String hostName, Integer port, boolean force) {
        // Same choice as the Cassandra variant, with 9300 as the ES default port.
        if (port == null) {
            return canConnectToHost(ConnectivityCheckBuilder.newInstance().
                    setHost(hostName).setPort(ES_DEFAULT_PORT).setDefaultPort(true).build(), force);
        }
        return canConnectToHost(ConnectivityCheckBuilder.newInstance().
                setHost(hostName).setPort(port).setDefaultPort(false).build(), force);
    }

    /**
     * Check ES connection can be established
     */
    public static ConnectivityResult<Server> canConnectToEsHost(String hostName, Integer port) {
        return canConnectToEsHost(hostName, port, false);
    }

    /**
     * Check each host in comma delimited list on availability for cassandra connection
     *
     * @param hostsStr
     * @return connectivity results of the checked hosts
     */
    public static List<ConnectivityResult<Server>> checkConnectivityToCassandraHosts(String hostsStr) {
        return checkConnectivityToCassandraHosts(hostsStr, false);
    }

    /**
     * Check each host in comma delimited list on availability for cassandra connection
     *
     * @param hostsStr
     * @return connectivity results of the checked hosts
     */
    public static List<ConnectivityResult<Server>> checkConnectivityToCassandraHosts(String hostsStr, boolean force) {
        return checkConnectivityToCassandraHosts(hostsStr, DEFAULT_TIMEOUT, DEFAULT_RETRIES, force);
    }

    public static List<ConnectivityResult<Server>> checkConnectivityToCassandraHosts(String hostsStr, int timeout, int retries) {
        return checkConnectivityToCassandraHosts(hostsStr, timeout, retries, false);
    }

    /**
     * Host lists for Cassandra are comma-separated and each entry is trimmed, e.g. "a, b:9161"
     * becomes ["a", "b:9161"], checked on 9160 and 9161. A null or empty string throws
     * IllegalArgumentException before any check runs.
     */
    public static List<ConnectivityResult<Server>> checkConnectivityToCassandraHosts(String hostsStr, int timeout, int retries, boolean force) {
        if (StringUtils.isEmpty(hostsStr)) {
            throw new IllegalArgumentException();
        }

        String[] split = StringUtils.stripAll(hostsStr.split(","));
        return checkConnectivityToCassandra(split, timeout, retries, force);

    }

    public static List<ConnectivityResult<Server>> checkConnectivityToESHosts(String hostsStr, int timeout, int retries) {
        return checkConnectivityToESHosts(hostsStr, timeout, retries, false);
    }

    public static List<ConnectivityResult<Server>> checkConnectivityToESHosts(String hostsStr, int timeout, int retries, boolean force) {
        if (StringUtils.isEmpty(hostsStr)) {
            throw new IllegalArgumentException();
        }

        // Unlike the Cassandra list, ES host lists are split on semicolons, e.g. "es1;es2:9301".
        String[] split = StringUtils.stripAll(hostsStr.split(";"));
        return checkConnectivityToES(split, timeout, retries, force);

    }
    /**
     * Check each host in semicolon separated list on availability for ES connection
     *
     * @param hostsStr
     * @return connectivity results of the checked hosts
     */
    public static List<ConnectivityResult<Server>> checkConnectivityToESHosts(String hostsStr) {
        return checkConnectivityToESHosts(hostsStr, false);
    }


    /**
     * Check each host in semicolon separated list on availability for ES connection
     *
     * @param hostsStr
     * @return connectivity results of the checked hosts
     */
    public static List<ConnectivityResult<Server>> checkConnectivityToESHosts(String hostsStr, boolean force) {
        return checkConnectivityToESHosts(hostsStr, DEFAULT_TIMEOUT, DEFAULT_RETRIES, force);
    }


    public static ConnectivityResult<Server> checkConnectivityToCassandra(String host, int timeout, int retries) {
        return checkConnectivityToCassandra(host, timeout, retries, false);
    }

    public static ConnectivityResult<Server> checkConnectivityToCassandra(String host, int timeout, int retries, boolean force) {
        // A single host string may carry its own port as "host:port"; otherwise 9160 is used and
        // flagged as default.
        return canConnectToHostWithDefaultPort(host, CASSANDRA_HECTOR_DEFAULT_PORT, timeout, retries, force);
    }


    public static ConnectivityResult<Server> checkConnectivityToCassandra(String host) {
        return checkConnectivityToCassandra(host, false);
    }

    public static ConnectivityResult<Server> checkConnectivityToCassandra(String host, boolean force) {
        return checkConnectivityToCassandra(host, DEFAULT_TIMEOUT, DEFAULT_RETRIES, force);
    }

    public static ConnectivityResult<Server> checkConnectivityToES(String host, int timeout, int retries) {
        return checkConnectivityToES(host, timeout, retries, false);
    }

    public static ConnectivityResult<Server> checkConnectivityToES(String host, int timeout, int retries, boolean force) {
        // ES single-host check with 9300 as the fallback port when the string has no ":port".
        return canConnectToHostWithDefaultPort(host, ES_DEFAULT_PORT, timeout, retries, force);
    }


    public static ConnectivityResult<Server> checkConnectivityToES(String host) {
        return checkConnectivityToES(host, false);
    }

    public static ConnectivityResult<Server> checkConnectivityToES(String host, boolean force) {
        return checkConnectivityToES(host, DEFAULT_TIMEOUT, DEFAULT_RETRIES, force);
    }

    /**
     * Check cassandra hosts accessibility
     */
    public static List<ConnectivityResult<Server>> checkConnectivityToCassandra(Collection<String> hosts) {
        return checkConnectivityToCassandra(hosts, false);
    }

    /**
     * Check cassandra hosts accessibility
     */
    public static List<ConnectivityResult<Server>> checkConnectivityToCassandra(Collection<String> hosts, boolean force) {
        return checkConnectivityToCassandra(hosts, DEFAULT_TIMEOUT, DEFAULT_RETRIES, force);
    }

    public static List<ConnectivityResult<Server>> checkConnectivityToCassandra(Collection<String> hosts, int timeout, int retries) {
        return checkConnectivityToCassandra(hosts, timeout, retries, false);
    }

    public static List<ConnectivityResult<Server>> checkConnectivityToCassandra(Collection<String> hosts, int timeout, int retries, boolean force) {
        return checkConnectivityToHosts(hosts, CASSANDRA_HECTOR_DEFAULT_PORT, timeout, retries, force);
    }


    public static List<ConnectivityResult<Server>> checkConnectivityToCassandra(String[] hosts) {
        // Array overload with only the array; it uses default timeout and retries and no force.
        return checkConnectivityToCassandra(Arrays.asList(hosts));
    }

    public static List<ConnectivityResult<Server>> checkConnectivityToCassandra(String[] hosts, int timeout, int retries) {
        return checkConnectivityToCassandra(hosts, timeout, retries, false);
    }

    public static List<ConnectivityResult<Server>> checkConnectivityToCassandra(String[] hosts, int timeout, int retries, boolean force) {
        return checkConnectivityToCassandra(Arrays.asList(hosts), timeout, retries, force);
    }


    public static List<ConnectivityResult<Server>> checkConnectivityToES(String[] hosts) {
        return checkConnectivityToES(hosts, false);
    }

    public static List<ConnectivityResult<Server>> checkConnectivityToES(String[] hosts, boolean force) {
        return checkConnectivityToES(Arrays.asList(hosts), force);
    }

    public static List<ConnectivityResult<Server>> checkConnectivityToES(String[] hosts, int timeout, int retries) {
        return checkConnectivityToES(hosts, timeout, retries, false);
    }

    public static List<ConnectivityResult<Server>> checkConnectivityToES(String[] hosts, int timeout, int retries, boolean force) {
        return checkConnectivityToES(Arrays.asList(hosts), timeout, retries, force);
    }

    /**
     * Check ES hosts accessibility
     */
    public static List<ConnectivityResult<Server>> checkConnectivityToES(Collection<String> hosts) {
        return checkConnectivityToES(hosts, false);
    }

    /**
     * Check ES hosts accessibility
     */
    public static List<ConnectivityResult<Server>> checkConnectivityToES(Collection<String> hosts, boolean force) {
        return checkConnectivityToES(hosts, DEFAULT_TIMEOUT, DEFAULT_RETRIES, force);
    }


    public static List<ConnectivityResult<Server>> checkConnectivityToES(Collection<String> hosts, int timeout, int retries, boolean force) {
        return checkConnectivityToHosts(hosts, ES_DEFAULT_PORT, timeout, retries, force);
    }


    /**
     * Check ES hosts accessibility
     */
    public static List<ConnectivityResult<Server>> checkConnectivityToES(Collection<String> hosts, int timeout, int retries) {
        return checkConnectivityToES(hosts, timeout, retries, false);
    }




    /**
     * Check hosts connectivity with default port passed. If host matches host:port pattern then passed port is used for check
     *
     * @param hosts       collection of hosts
     * @param defaultPort default port to use
     */
    public static List<ConnectivityResult<Server>> checkConnectivityToHosts(Collection<String> hosts, int defaultPort) {
        return checkConnectivityToHosts(hosts, defaultPort, false);
    }

    /**
     * Check hosts connectivity with default port passed. If host matches host:port pattern then passed port is used for check
     *
     * @param hosts       collection of hosts
     * @param defaultPort default port to use
     */
    public static List<ConnectivityResult<Server>> checkConnectivityToHosts(Collection<String> hosts, int defaultPort, boolean force) {
        return checkConnectivityToHosts(hosts, defaultPort, DEFAULT_TIMEOUT, DEFAULT_RETRIES, force);
    }

    public static List<ConnectivityResult<Server>> canConnectToHosts(Collection<ConnectivityCheck> connectivityChecks){
        return canConnectToHosts(connectivityChecks, false);
    }

    /**
     * All checks are submitted before any result is awaited, so up to eight run in parallel.
     * Results are then read in submission order. A check whose future fails is logged and left
     * out, so the returned list can be shorter than the input.
     */
    public static List<ConnectivityResult<Server>> canConnectToHosts(Collection<ConnectivityCheck> connectivityChecks, final boolean force) {
        List<Future<ConnectivityResult<Server>>> futureList = new ArrayList<>(connectivityChecks.size());
        for(final ConnectivityCheck check : connectivityChecks){
            futureList.add(threadPool.submit(new Callable<ConnectivityResult<Server>>() {
                @Override
                public ConnectivityResult<Server> call() throws Exception {
                    // Each worker goes through the cached entry point, so batch checks read and
                    // fill the same cache as single checks.
                    return canConnectToHost(check, force);
                }
            }));
        }
        List<ConnectivityResult<Server>> result = new ArrayList<>();
        for(Future<ConnectivityResult<Server>> connectivityResultFuture : futureList){
            try {
                result.add(connectivityResultFuture.get());
            } catch (Exception e) {
                logger.error(String.format("Error has happened during checking connectivity: %s. ", e.getMessage()), e);
            }
        }
        return result;
    }

    /**
     * Collecting into a HashSet drops duplicate requests. For example, two "db1" entries with the
     * same port, timeout and retries give one check and one result. Results then follow the set's
     * iteration order rather than the order of the input hosts.
     */
    private static List<ConnectivityResult<Server>> checkConnectivityToHosts(Collection<String> hosts, int port, int timeout,
                                                                             int retries, boolean force) {
        // build requests
        Set<ConnectivityCheck> toCheck = new HashSet<>();
        for (String host : hosts) {
            toCheck.add(buildConnectivityCheck(host, port, timeout, retries));
        }

        return canConnectToHosts(toCheck, force);
    }

    private static ConnectivityResult<Server> canConnectToHostWithDefaultPort(String host, int defaultPort, int timeout,
                                                                              int retries, boolean force) {
        ConnectivityCheck request = buildConnectivityCheck(host, defaultPort, timeout, retries);
        return canConnectToHost(request, force);
    }

    /**
     * Splits an optional ":port" off the host string, e.g. "db1:9042" gives host "db1", port 9042,
     * not default. "db1" keeps defaultPort and is flagged as default. A non-numeric port part
     * makes Integer.valueOf throw NumberFormatException to the caller.
     */
    private static ConnectivityCheck buildConnectivityCheck(String host, int defaultPort, int timeout, int retries) {
        String requestHost = host;
        Integer requestPort = defaultPort;
        boolean isDefaultPort = true;

        if (host.contains(":")) {
            String[] hostPort = host.split(":");
            requestHost = hostPort[0];
            requestPort = Integer.valueOf(hostPort[1]);
            isDefaultPort = false;
        }

        return ConnectivityCheckBuilder.newInstance()
                .setHost(requestHost)
                .setPort(requestPort)
                .setTimeout(timeout)
                .setRetries(retries)
                .setDefaultPort(isDefaultPort)
                .build();
    }


    /**
     * Outcome of one check: the connection flag, the target it refers to, and an optional message,
     * which the failure path fills with the last exception's text.
     */
    public static class ConnectivityResult<T> {
        private boolean canConnect = false;
        private T connectivityTo;
        private String message;

        public ConnectivityResult(boolean canConnect, T connectivityTo) {
            this.canConnect = canConnect;
            this.connectivityTo = connectivityTo;
        }

        public ConnectivityResult(boolean canConnect) {
            this.canConnect = canConnect;
        }

        public ConnectivityResult(boolean canConnect, T connectivityTo, String message){
            this.canConnect = canConnect;
            this.connectivityTo = connectivityTo;
            this.message = message;
        }

        public ConnectivityResult() {
        }

        public T getConnectivityTo() {
            return connectivityTo;
        }


        public void setConnectivityTo(T connectivityTo) {
            this.connectivityTo = connectivityTo;
        }

        public boolean isCanConnect() {
            return canConnect;
        }

        public void setCanConnect(boolean canConnect) {
            this.canConnect = canConnect;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return "ConnectivityResult{" +
                    "canConnect=" + canConnect +
                    ", connectivityTo=" + connectivityTo +
                    ", message='" + message + '\'' +
                    '}';
        }
    }

    /**
     * DTO object to hold hostname and port information
     */
    public static class Server {
        /**
         * Host and port that a result refers to; defaultPort records whether the port was filled
         * in rather than given by the caller.
         */
        private String hostname;
        private int port;
        private boolean defaultPort;


        public Server(String hostname, int port) {
            this.hostname = hostname;
            this.port = port;
            this.defaultPort = false;
        }

        public Server(String hostname, int port, boolean defaultPort) {
            this.hostname = hostname;
            this.port = port;
            this.defaultPort = defaultPort;
        }


        public String getHostname() {
            return hostname;
        }

        public void setHostname(String hostname) {
            this.hostname = hostname;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public boolean isDefaultPort() {
            return defaultPort;
        }

        /**
         * Equality and hash use only hostname and port, so two Servers that differ just in the
         * default-port flag compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Server server = (Server) o;

            if (port != server.port) return false;
            return hostname != null ? hostname.equals(server.hostname) : server.hostname == null;

        }

        @Override
        public int hashCode() {
            int result = hostname != null ? hostname.hashCode() : 0;
            result = 31 * result + port;
            return result;
        }

        @Override
        public String toString() {
            return "Server{" +
                    "hostname='" + hostname + '\'' +
                    ", port=" + port +
                    '}';
        }
    }

    /**
     * Builder that creates ConnectivityCheck object
     */
    public static class ConnectivityCheckBuilder {
        /**
         * Port and defaultPort are boxed so that build() can tell "never set" from a set value;
         * timeout and retries start at the class defaults.
         */
        private String host;
        private Integer port;
        private Boolean defaultPort;
        private int timeout = DEFAULT_TIMEOUT;
        private int retries = DEFAULT_RETRIES;

        private ConnectivityCheckBuilder() {
        }

        public static ConnectivityCheckBuilder newInstance() {
            return new ConnectivityCheckBuilder();
        }

        public ConnectivityCheckBuilder setHost(String host) {
            this.host = host;
            return this;
        }

        public ConnectivityCheckBuilder setPort(int port) {
            this.port = port;
            return this;
        }

        public ConnectivityCheckBuilder setDefaultPort(boolean defaultPort) {
            this.defaultPort = defaultPort;
            return this;
        }

        public ConnectivityCheckBuilder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public ConnectivityCheckBuilder setRetries(int retries) {
            this.retries = retries;
            return this;
        }

        /**
         * When no default-port flag was given, a set port is treated as explicit (false), and a
         * host string containing ":" with no port set is flagged as default.
         */
        public ConnectivityCheck build(){
            if (defaultPort == null){
                if (port == null){
                    if (host.contains(":")){
                        defaultPort = true;
                    }
                }else {
                    defaultPort = false;
                }
            }
            return new ConnectivityCheck(host, port, defaultPort, timeout, retries);
        }

    }
    /**
     * Immutable description of one check, created only through the builder; it doubles as the
     * cache key.
     */
    public static class ConnectivityCheck {
        private String host;
        private int port;
        private boolean defaultPort;
        private int timeout;
        private int retries;

        private ConnectivityCheck(String host, int port, boolean defaultPort, int timeout, int retries) {
            this.host = host;
            this.port = port;
            this.defaultPort = defaultPort;
            this.timeout = timeout;
            this.retries = retries;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public boolean isDefaultPort() {
            return defaultPort;
        }

        public int getTimeout() {
            return timeout;
        }

        public int getRetries() {
            return retries;
        }

        /**
         * All five fields take part in equality and hashing, which is what makes the result cache
         * and the batch deduplication tell checks with different timeouts or retry counts apart.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ConnectivityCheck that = (ConnectivityCheck) o;

            if (port != that.port) return false;
            if (defaultPort != that.defaultPort) return false;
            if (timeout != that.timeout) return false;
            if (retries != that.retries) return false;
            return host != null ? host.equals(that.host) : that.host == null;

        }

        @Override
        public int hashCode() {
            int result = host != null ? host.hashCode() : 0;
            result = 31 * result + port;
            result = 31 * result + (defaultPort ? 1 : 0);
            result = 31 * result + timeout;
            result = 31 * result + retries;
            return result;
        }
    }

}
