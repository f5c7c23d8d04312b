/*
 * main reads the sdp.db.url, sdp.port and sdp.webapp system properties, runs initDatabase and then
 * startWebServer, and blocks until the server stops. initDatabase comes first, so the beans and
 * approval handlers it registers are in place before any request is served. The static
 * notificationService field holds the running service, so a later initDatabase call can
 * unsubscribe it before starting a new one.
 */
package com.adventnet.servicedesk.server;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.servicedesk.asset.notification.NotificationService;
import com.calvodex.servicedesk.approval.ChangeMLAModuleHandler;
import com.calvodex.servicedesk.approval.RequestMLAModuleHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;

/**
 * The start of the program: creates the database (schema and seed on first run), registers the
 * persistence beans, starts NotificationService and serves the web application.
 */
public class ServiceDeskServer {

	private static final Logger LOGGER = Logger.getLogger(ServiceDeskServer.class.getName());

	/**
	 * An H2 file database under ./data, relative to the working directory, used when sdp.db.url is
	 * not set.
	 */
	public static final String DEFAULT_DB_URL = "jdbc:h2:file:./data/servicedesk";

	private static NotificationService notificationService = null;

	/**
	 * Opens the database at jdbcUrl, creating its tables and seed rows when they are missing, registers the
	 * "Persistence" and "CachedPersistence" beans and the modules' approval handlers, and creates and starts
	 * NotificationService.
	 */
	public static synchronized void initDatabase(String jdbcUrl) throws Exception {
		PersistenceImpl persistence = new PersistenceImpl(jdbcUrl);
		try (Connection con = persistence.getDataSource().getConnection(); Statement st = con.createStatement()) {
			boolean exists;
			// The RESOURCESTATE table stands for the whole schema. When it exists no script runs,
			// so a database that has it but lacks other tables is not completed.
			try (ResultSet rs = con.getMetaData().getTables(null, null, "RESOURCESTATE", null)) {
				exists = rs.next();
			}
			if (!exists) {
				LOGGER.log(Level.INFO, "Creating the database at {0}", jdbcUrl);
				// The schema runs before the seed so the seed's rows have tables to go into.
				runScript(st, "/schema.sql");
				runScript(st, "/seed.sql");
			}
		}
		// Both bean names resolve to the same PersistenceImpl instance.
		BeanUtil.register("Persistence", persistence);
		BeanUtil.register("CachedPersistence", persistence);
		// The default-credential flags start from this database's settings; the service of an earlier database stops listening.
		com.adventnet.servicedesk.utils.GlobalConfigUtil config = com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance();
		// Only the exact text "true" sets a flag; a missing setting or any other value leaves it
		// false.
		com.adventnet.servicedesk.utils.ServiceDeskUtil.isGuestAccountPasswordChanged = "true".equals(config.getGlobalConfigValue("SECURITY", "IS_GUEST_ACCOUNT_PASSWORD_CHANGED"));
		com.adventnet.servicedesk.utils.ServiceDeskUtil.isAdministratorAccountPasswordChanged = "true".equals(config.getGlobalConfigValue("SECURITY", "IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED"));
		// Multi-level approval handling of the modules whose records have approval levels
		MultiLevelApprovalUtil.allInstances.computeIfAbsent("request", k -> new ConcurrentHashMap<>()).put("approval_handler", new RequestMLAModuleHandler());
		// computeIfAbsent reuses an existing module map, so other keys under "request" or "change"
		// survive and only approval_handler is replaced on a repeat call.
		MultiLevelApprovalUtil.allInstances.computeIfAbsent("change", k -> new ConcurrentHashMap<>()).put("approval_handler", new ChangeMLAModuleHandler());
		if (notificationService != null) {
			com.adventnet.mfw.message.Messenger.unsubscribe("PersistenceTopic", notificationService);
		}
		notificationService = new NotificationService();
		notificationService.start();
	}

	private static void runScript(Statement st, String resource) throws Exception {
		try (InputStream in = ServiceDeskServer.class.getResourceAsStream(resource)) {
			// Statements are split at a semicolon followed only by whitespace up to a line end or
			// the end of the text. "A;\nB;" gives A and B, while a semicolon followed by more text
			// on its own line is not a split point.
			for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*(\\r?\\n|$)")) {
				// A chunk made only of blank and -- comment lines is skipped; any other chunk is
				// executed as read, comment lines included.
				if (!sql.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
					st.execute(sql);
				}
			}
		}
	}

	/**
	 * Serves the web application folder (its WEB-INF/web.xml maps the sign-in filter, the Struts ActionServlet
	 * and the API servlet) with its JSP views, on the given port (0 = any free port).
	 */
	public static Server startWebServer(int port, String webappDir) throws Exception {
		// Port 0 lets the operating system choose a free port.
		Server server = new Server(port);
		WebAppContext context = new WebAppContext();
		context.setContextPath("/");
		// The server's own class path is searched before WEB-INF, so the webapp sees the same
		// class definitions as the code that started it.
		context.setParentLoaderPriority(true);
		context.setResourceBase(webappDir);
		// Compiled JSP classes go into a fresh temporary directory on every start.
		context.setAttribute("javax.servlet.context.tempdir", Files.createTempDirectory("sdp-jsp").toFile());
		// The Jasper initializer, the InstanceManager and the starter bean together set up JSP
		// support in the embedded Jetty before the context starts.
		context.setAttribute("org.eclipse.jetty.containerInitializers", List.of(new ContainerInitializer(new JettyJasperInitializer(), null)));
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		context.addBean(new ServletContainerInitializersStarter(context), true);
		server.setHandler(context);
		// A JVM shutdown hook stops the server when the process exits.
		server.setStopAtShutdown(true);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		initDatabase(System.getProperty("sdp.db.url", DEFAULT_DB_URL));
		Server server = startWebServer(Integer.getInteger("sdp.port", 8080), System.getProperty("sdp.webapp", "src/main/webapp"));
		// Logs the bound port, which differs from sdp.port when 0 was asked for.
		LOGGER.log(Level.INFO, "Serving on port {0}", server.getURI().getPort());
		// join blocks the main thread until the server stops.
		server.join();
	}
}
