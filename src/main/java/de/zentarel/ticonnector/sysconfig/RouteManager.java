/*
 * Manages IPv4 routes on Windows by running the system route command and parsing its output.
 * queryPersistentRoutes reads the output of "route print -4" and keeps only the rows whose network
 * and mask contain the given address. addRoute and removeRoute both call it first. addRoute
 * refuses to add when a covering route already exists, and removeRoute deletes only when one does.
 * Every failure reaches the caller as a ConnectorException of type ROUTE_SETUP_ERROR, except the
 * non-Windows check, which throws UnsupportedOperationException.
 */
package de.zentarel.ticonnector.sysconfig;

import de.zentarel.ticonnector.ConnectorException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.apache.hc.core5.net.InetAddressUtils;
import org.jetbrains.annotations.NotNull;

public class RouteManager {
    @NotNull
    public List<RouteInfo> queryPersistentRoutes(@NotNull String remoteIP) {
        if (!SystemUtils.IS_OS_WINDOWS) {
            throw new UnsupportedOperationException("only supported with windows");
        }
        String queryRouteCommand = "route print -4";
        List<RouteInfo> routes = new ArrayList<>();

        try {
            Process exec = Runtime.getRuntime().exec(queryRouteCommand);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(exec.getInputStream()))) {
                String line;
                // Matches only lines made of exactly three dotted quads and one integer, with
                // nothing else on the line, so header rows and rows with more columns are skipped.
                Pattern p = Pattern.compile(
                        "^\\s*(\\d+\\.\\d+\\.\\d+\\.\\d+)\\s+"
                                + "(\\d+\\.\\d+\\.\\d+\\.\\d+)\\s+"
                                + "(\\d+\\.\\d+\\.\\d+\\.\\d+)\\s+"
                                + "(\\d+)\\s*$"
                );

                while ((line = reader.readLine()) != null) {
                    Matcher match = p.matcher(line);
                    if (match.matches()) {
                        // match 1: network
                        // match 2: subnet-mask
                        // match 3: gateway
                        // match 4: metric
                        String network = match.group(1);
                        String mask = match.group(2);
                        String address = match.group(3);

                        if(network.contentEquals("0.0.0.0")) {
                            continue;
                        }
                        SubnetUtils subnet = new SubnetUtils(network, mask);
                        subnet.setInclusiveHostCount(true);
                        SubnetUtils.SubnetInfo info = subnet.getInfo();
                        boolean networkMatch = info.isInRange(remoteIP);
                        short maskLength = Short.parseShort(info.getCidrSignature().split("/")[1]);

                        if (networkMatch) {
                            // A metric above 32767 makes parseShort throw, and the catch below
                            // turns that into a ConnectorException.
                            short metric = Short.parseShort(match.group(4));
                            routes.add(new RouteInfo(network, address, maskLength, metric));
                        }
                    }
                }

                Collections.sort(routes);

                // An empty result and a failed match both end in an empty list.
                if (!routes.isEmpty()) {
                    return routes;
                }
            }
        } catch(Exception t) {
            if (t instanceof ConnectorException) {
                throw (ConnectorException)t;
            } else {
                // Other exceptions are wrapped with only their toString text as the message, and
                // no cause is attached.
                throw new ConnectorException(t.toString(), ConnectorException.ExceptionType.ROUTE_SETUP_ERROR);
            }
        }

        return Collections.emptyList();
    }

    public void addRoute(@NotNull String destinationAdresse, @NotNull String gateway, @NotNull String subnetMask) {
        if (!SystemUtils.IS_OS_WINDOWS) {
            throw new UnsupportedOperationException("only supported with windows");
        }
        // This duplicate check runs before the IPv4 validation, so the query sees the raw input.
        List<RouteInfo> routes = queryPersistentRoutes(destinationAdresse);
        if (routes.size() > 0) {
            throw new ConnectorException("Für den Host wurde bereits eine Route eingetragen!",
                    ConnectorException.ExceptionType.ROUTE_SETUP_ERROR);
        }
        if (!InetAddressUtils.isIPv4Address(destinationAdresse) || !InetAddressUtils.isIPv4Address(gateway) || !InetAddressUtils.isIPv4Address(subnetMask)) {
            throw new ConnectorException("Keine IPv4 Adresse!", ConnectorException.ExceptionType.ROUTE_SETUP_ERROR);
        }


        String addRouteCommand = String.format("route -p add %s MASK %s %s", destinationAdresse, subnetMask, gateway);

        try {
            Process exec = Runtime.getRuntime().exec(addRouteCommand);
            // The result of waitFor is not checked. If the process is still running after five
            // seconds, exitValue throws IllegalThreadStateException, which ends up wrapped below.
            exec.waitFor(5, TimeUnit.SECONDS);
            if (exec.exitValue() != 0) {
                throw new ConnectorException(
                        String.format(
                                "Process finished with errorCode=%s (%s)",
                                exec.exitValue(), IOUtils.toString(exec.getInputStream(), StandardCharsets.UTF_8)
                        ),
                        ConnectorException.ExceptionType.ROUTE_SETUP_ERROR);
            }
        } catch (Throwable t) {
            if (t instanceof ConnectorException) {
                throw (ConnectorException)t;
            } else {
                throw new ConnectorException(
                        t.toString(), ConnectorException.ExceptionType.ROUTE_SETUP_ERROR, t
                );
            }
        }
    }

    public void removeRoute(@NotNull String remoteIP) {
        if (!SystemUtils.IS_OS_WINDOWS) {
            throw new UnsupportedOperationException("only supported with windows");
        }
        // If no route covers remoteIP, the method returns without doing anything.
        List<RouteInfo> routes = queryPersistentRoutes(remoteIP);
        if (routes.size() > 0) {
            // The address is validated only once a covering route is known to exist.
            if (!InetAddressUtils.isIPv4Address(remoteIP)) {
                throw new ConnectorException("Keine IPv4 Adresse!", ConnectorException.ExceptionType.ROUTE_SETUP_ERROR);
            }
            String deleteRouteCommand = "route delete " + remoteIP;
            try {
                Process exec = Runtime.getRuntime().exec(deleteRouteCommand);
                // The same five-second wait and exitValue behaviour as in addRoute applies here.
                exec.waitFor(5, TimeUnit.SECONDS);
                if (exec.exitValue() != 0) {
                    throw new ConnectorException(
                            String.format(
                                    "Process finished with errorCode=%s (%s)",
                                    exec.exitValue(), IOUtils.toString(exec.getInputStream(), StandardCharsets.UTF_8)
                            ),
                            ConnectorException.ExceptionType.ROUTE_SETUP_ERROR);
                }
            } catch (Throwable t) {
                if (t instanceof ConnectorException) {
                    throw (ConnectorException)t;
                } else {
                    throw new ConnectorException(
                            t.toString(), ConnectorException.ExceptionType.ROUTE_SETUP_ERROR, t
                    );
                }
            }
        }
    }
}
