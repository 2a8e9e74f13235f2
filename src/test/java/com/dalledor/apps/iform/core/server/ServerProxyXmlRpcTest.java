/*
 * Starts a FormServer over HTTPS once for the class and drives ServerProxy's XML-RPC login and
 * page download against it. startServer brings up the shared static server with a temp work
 * directory and points the JVM's trust store properties at the server's own store; stopServer
 * shuts it down after the last test. proxy builds a fresh ServerProxy for each call from the
 * server's name, a fixed username and the given password. One test logs in and reads the
 * downloaded page's parts; the other shows that a rejected password is thrown as a fault.
 */
package com.dalledor.apps.iform.core.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalledor.apps.iform.core.EMApplication;

import formserver.FormServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.xmlrpc.android.XMLRPCFault;

import java.nio.file.Files;
import java.util.Map;

/**
 * ServerProxy's XML-RPC calls (through the org.xmlrpc.android stand-in) against the form server
 * stand-in, over HTTPS, with the seed's user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EMApplication.class)
// Conscrypt can't serve the stand-in's JDK TLS engine in the same JVM.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServerProxyXmlRpcTest {

    private static FormServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port; serverName() is then what clients are pointed
        // at, so no address is fixed in the test.
        server = FormServer.start(0, Files.createTempDirectory("xmlrpc-server"));
        // The JVM reads these properties when it first builds its default SSL context, so they
        // only take effect if no HTTPS connection was made earlier in this JVM.
        System.setProperty("javax.net.ssl.trustStore", server.trustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", FormServer.TRUST_STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", FormServer.TRUST_STORE_TYPE);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * A new proxy per call means no login state carries over from one test to another.
     */
    private static ServerProxy proxy(String password) {
        ServerProxy proxy = new ServerProxy();
        proxy.setServerName(server.serverName());
        proxy.setUsername("alice");
        proxy.setPassword(password);
        return proxy;
    }

    @Test
    public void loginThenPageDownloadIsParsedIntoPageAndElements() {
        ServerProxy proxy = proxy("alice-pass-1");
        assertTrue(proxy.login());

        // The reply's first item is the page's own map and its second an array of element maps,
        // which is the shape the casts below rely on.
        Object[] page = proxy.getPageFromServer(101, false);

        Map<?, ?> pageMap = (Map<?, ?>) page[0];
        assertEquals(101, pageMap.get("ID"));
        assertEquals("site_inspection", pageMap.get("NAME"));
        Map<?, ?> firstElement = (Map<?, ?>) ((Object[]) page[1])[0];
        assertEquals("customer_name", firstElement.get("NAME"));
    }

    @Test
    public void wrongPasswordComesBackAsAFault() {
        // The server's refusal arrives as an XMLRPCFault thrown out of login(), not as a false
        // return, and its fault code is 1.
        XMLRPCFault fault = assertThrows(XMLRPCFault.class, () -> proxy("wrong").login());
        assertEquals(1, fault.getFaultCode());
    }
}
