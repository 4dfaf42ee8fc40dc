/*
 * Stand-in for the host test tool's launcher: it does the host's part and no more. It starts Apache
 * Felix with the system bundle exporting the packages that the bundle imports from this class
 * path, installs and starts the bundle, takes the browser-configuration service from the registry,
 * and hands it the host's runtime configuration (a printing test logger, a project cache folder,
 * the run mode and a printing tooling manager) and the selected configuration.
 * Start: HostLauncher <bundle jar> <configuration type> [name=value ...], where gridUrl=... is the
 * gridUrl property and every other name=value a desired capability; -DrunMode=TestAuthoring picks
 * the run mode.
 */
package stubs.host;

import com.elridor.core.model.base.api.IBrowserToolingManager;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.INameAndValue;
import com.elridor.core.model.base.api.IRuntimeBrowserConfigurationService;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.IUiRuntimeConfiguration;
import com.elridor.core.model.base.api.UiConfiguredWait;
import com.elridor.core.model.base.api.exceptions.MessageWrapperException;
import com.elridor.core.model.base.java.NameAndValue;
import com.elridor.core.model.base.java.RuntimeBrowserContextImpl;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.RunMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class HostLauncher implements IUiRuntimeConfiguration, ITestExecutionContext, IBrowserToolingManager {

	/** The lines that the test logger and the tooling manager printed, in order. */
	public final List<String> events = new CopyOnWriteArrayList<String>();

	public RunMode runMode = RunMode.valueOf(System.getProperty("runMode", RunMode.TestRun.name()));

	private final Logger fTestLogger = Logger.getAnonymousLogger();

	private final String fCachePath;

	public HostLauncher() throws IOException {
		fCachePath = Files.createTempDirectory("project-cache").toString();
		fTestLogger.setUseParentHandlers(false);
		fTestLogger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				print(record.getLevel() + ": " + record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	private void print(String event) {
		System.out.println(event);
		events.add(event);
	}

	public String getTestProjectCachePath() {
		return fCachePath;
	}

	public Logger getTestLogger() {
		return fTestLogger;
	}

	public IBrowserToolingManager getBrowserToolingManager() {
		return this;
	}

	public RunMode getRunMode() {
		return runMode;
	}

	public void startBrowserToolingSession(int sessionId, int subSessionId, List<INameAndValue> properties,
			IConnectionDetails connectionDetails, String connectionResultName,
			ISelectedBrowserConfiguration selectedBrowserConfiguration) {
		print("tooling session started " + sessionId + "/" + subSessionId + " " + properties.stream()
				.map(property -> property.getName() + "=" + property.getValue()).collect(Collectors.joining(", ")));
	}

	public void endBrowserToolingSession(int sessionId, int subSessionId) {
		print("tooling session ended " + sessionId + "/" + subSessionId);
	}

	/**
	 * The selected configuration: gridUrl=... is its gridUrl property, every other name=value a
	 * desired capability, in the order given.
	 */
	public static ISelectedBrowserConfiguration configuration(String type, String... settings) {
		Map<String, String> properties = new HashMap<String, String>();
		List<INameAndValue> capabilities = new ArrayList<INameAndValue>();
		for (String setting : settings) {
			String[] nameAndValue = setting.split("=", 2);
			if ("gridUrl".equals(nameAndValue[0])) {
				properties.put(nameAndValue[0], nameAndValue[1]);
			} else {
				capabilities.add(new NameAndValue(nameAndValue[0], nameAndValue[1]));
			}
		}
		return new ISelectedBrowserConfiguration() {
			public String getBrowserConfigurationType() {
				return type;
			}

			public String getPropertyValue(String name, String defaultValue) {
				return properties.getOrDefault(name, defaultValue);
			}

			public List<INameAndValue> getDesiredCapabilities() {
				return capabilities;
			}
		};
	}

	/**
	 * Starts a fresh framework with the bundle (a jar, or a folder of classes with its manifest)
	 * installed and started.
	 */
	public static Framework start(File bundle) throws Exception {
		Manifest manifest;
		if (bundle.isDirectory()) {
			try (InputStream in = new FileInputStream(new File(bundle, JarFile.MANIFEST_NAME))) {
				manifest = new Manifest(in);
			}
		} else {
			try (JarFile jar = new JarFile(bundle)) {
				manifest = jar.getManifest();
			}
		}
		String imported = manifest.getMainAttributes().getValue(Constants.IMPORT_PACKAGE);
		Map<String, Object> config = new HashMap<String, Object>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, Arrays.stream(imported.split(",")).map(String::trim)
				.filter(name -> !name.startsWith("org.osgi.")).collect(Collectors.joining(",")));
		Framework framework = new Felix(config);
		framework.start();
		framework.getBundleContext().installBundle((bundle.isDirectory() ? "reference:" : "") + bundle.toURI()).start();
		return framework;
	}

	public static IRuntimeBrowserConfigurationService service(Framework framework) {
		BundleContext context = framework.getBundleContext();
		return context.getService(context.getServiceReference(IRuntimeBrowserConfigurationService.class));
	}

	public static void main(String[] args) throws Exception {
		Framework framework = start(new File(args[0]));
		int status = 0;
		try {
			IRuntimeBrowserConfigurationService service = service(framework);
			HostLauncher host = new HostLauncher();
			ISelectedBrowserConfiguration configuration = configuration(args[1], Arrays.copyOfRange(args, 2, args.length));
			boolean applies = service.appliesFor(host, configuration);
			System.out.println("appliesFor " + args[1] + ": " + applies);
			if (applies) {
				RuntimeBrowserContextImpl context = (RuntimeBrowserContextImpl) service.create(configuration, host, null,
						"connection", null, 1, 0, false, false, false);
				System.out.println("context " + context.getContextName() + " (" + context.getContextType() + ") on "
						+ context.getDevicePlatform()
						+ (context.getWebDriverType() == null ? "" : ", driver type " + context.getWebDriverType())
						+ ", timeouts supported: " + context.isSupportsTimeouts() + ", close-screen wait: "
						+ context.getConfiguredWaitMs(UiConfiguredWait.CLOSE_SCREEN_POST_WAIT) + " ms, capabilities sent: "
						+ Arrays.toString(context.getWebDriverArgs()));
				service.close(host, context);
			}
		} catch (MessageWrapperException e) {
			System.out.println(e.getMessage());
			status = 1;
		} finally {
			framework.stop();
			framework.waitForStop(0);
		}
		System.exit(status);
	}
}
