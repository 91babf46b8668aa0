package de.zentarel.ticonnector.sysconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zentarel.ticonnector.ConnectorException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Runs the route jobs through the stand-in for Windows' route tool that Surefire puts first on PATH.
 */
class RouteManagerTest {

    private final RouteManager routeManager = new RouteManager();

    @BeforeAll
    static void seeWindows() throws Exception {
        // The first process picks the JDK's Linux process launcher; SystemUtils reads os.name once.
        new ProcessBuilder("true").start().waitFor();
        final String osName = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 10");
        try {
            assertTrue(SystemUtils.IS_OS_WINDOWS, "SystemUtils was used before this test");
        } finally {
            System.setProperty("os.name", osName);
        }
        Files.deleteIfExists(Path.of(System.getenv("ROUTE_TABLE")));
    }

    @Test
    void addedRoutesAreFoundMostSpecificFirst() {
        routeManager.addRoute("10.20.1.2", "127.0.0.1", "255.255.255.255");
        routeManager.addRoute("10.20.0.0", "127.0.0.2", "255.255.0.0");

        assertEquals(List.of("10.20.1.2/32 via 127.0.0.1", "10.20.0.0/16 via 127.0.0.2"), query("10.20.1.2"));
        assertEquals(List.of("10.20.0.0/16 via 127.0.0.2"), query("10.20.0.0"));
    }

    @Test
    void aSecondAddOfTheSameDestinationIsRefused() {
        routeManager.addRoute("10.21.0.5", "127.0.0.1", "255.255.255.255");

        assertRefused("bereits eine Route", () -> routeManager.addRoute("10.21.0.5", "127.0.0.1", "255.255.255.255"));
    }

    @Test
    void nonIpv4TextIsRefused() {
        assertRefused("Keine IPv4 Adresse", () -> routeManager.addRoute("10.22.0.1", "gateway", "255.255.255.255"));
    }

    @Test
    void aMaskThatTheToolRefusesFailsWithItsMessage() {
        assertRefused("The specified mask parameter is invalid.", () -> routeManager.addRoute("10.23.0.1", "127.0.0.1", "255.255.0.0"));
    }

    @Test
    void aRemovedRouteIsGone() {
        routeManager.addRoute("10.24.0.7", "127.0.0.1", "255.255.255.255");
        assertEquals(List.of("10.24.0.7/32 via 127.0.0.1"), query("10.24.0.7"));

        routeManager.removeRoute("10.24.0.7");

        assertEquals(List.of(), query("10.24.0.7"));
    }

    private List<String> query(String ip) {
        return routeManager.queryPersistentRoutes(ip).stream()
                .map(route -> route.getNetwork() + "/" + route.getMaskLength() + " via " + route.getGateway())
                .collect(Collectors.toList());
    }

    private static void assertRefused(String message, Executable add) {
        final ConnectorException e = assertThrows(ConnectorException.class, add);
        assertEquals(ConnectorException.ExceptionType.ROUTE_SETUP_ERROR, e.getExceptionType());
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }
}
