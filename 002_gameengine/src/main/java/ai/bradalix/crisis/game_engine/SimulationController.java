/*
 * Serves the HTTP side of a simulation engine: a portal prepares a simulation by id, players join
 * and talk to it through hash-based URLs, and management endpoints list, report on, download and
 * release simulations. prepareSimulation downloads or reuses a model family archive and a model
 * file, unpacks them into a per-simulation directory, loads a game adaptor through its own class
 * loader, maps static client pages under the user and admin hashes, and stores a SimulationInfo in
 * the registry. Later calls find that SimulationInfo by simulation id or by hash, and most play
 * calls identify the caller by a playerId_<hash> cookie. A message either runs at once on the
 * adaptor or is parked as a trigger in the player's MessageTriggerListener, to be run and returned
 * by the next longPoll when its event fires. The portal is asked over plain HTTP form posts to
 * authenticate and rename users.
 */
package ai.bradalix.crisis.game_engine;

import ai.bradalix.crisis.game.adaptor.IGameAdaptor;
import ai.bradalix.crisis.game.adaptor.common.BoundAgents;
import ai.bradalix.crisis.game.adaptor.common.Converter;
import ai.bradalix.crisis.game.adaptor.common.GameAdaptorApiUtils;
import ai.bradalix.crisis.game.adaptor.common.events.ExceptionInModelEvent;
import ai.bradalix.crisis.game.adaptor.common.events.GameAdaptorEvent;
import ai.bradalix.crisis.game.adaptor.data.family.Actions;
import ai.bradalix.crisis.game.adaptor.data.family.Agent;
import ai.bradalix.crisis.game.adaptor.data.family.Agents;
import ai.bradalix.crisis.game.adaptor.data.family.MessageTrigger;
import ai.bradalix.crisis.game.adaptor.data.family.Messages;
import ai.bradalix.crisis.game.adaptor.data.family.ModelFamily;
import ai.bradalix.crisis.game.adaptor.data.family.ModelMessages;
import ai.bradalix.crisis.game.adaptor.data.family.Parameter;
import ai.bradalix.crisis.game.adaptor.data.family.UserActionEvents;
import ai.bradalix.crisis.game_engine.manage.dto.SimulationData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;
import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;

/**
 * Spring MVC controller that keeps no per-simulation state of its own; that state lives in
 * SimulationInfo objects held by the injected SimulationRegistry, and the controller changes the
 * URL map of simpleUrlHandlerMapping at runtime.
 */
@Controller
public class SimulationController {

	/**
	 * Method name that longPoll answers itself by calling getPlayers instead of passing it to the
	 * adaptor; getPlayers with onPlayerJoined=true stores a trigger under this name.
	 */
	private static final String ENGINE_METHOD_GET_PLAYERS = "getPlayers";

	/**
	 * Source of SimulationInfo lookups by simulation id, user hash and admin hash; listSimulations
	 * also reads its simulationRegistry map directly.
	 */
	@Autowired
	private SimulationRegistry simulationRegistry;

	/**
	 * Its URL map is extended at runtime by prepareSimulation with one /join and one /admin
	 * pattern per simulation, so access to it is synchronized on this object.
	 */
	@Autowired
	private SimpleUrlHandlerMapping simpleUrlHandlerMapping;

	@Autowired
	private ServletContext servletContext;

	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Base of the portal requests made here; the path fields below are appended by plain string
	 * concatenation, so any separating slash must be part of one of the two values.
	 */
	@Value("${portal.baseurl}")
	private String portalBaseUrl;
	
	/**
	 * Followed by familyId plus modelFamilyFileExtension to build the model family download URL.
	 */
	@Value("${portal.modelfamily.downloadpath}")
	private String modelFamilyUrlPath;

	/**
	 * Followed by modelId plus modelFileExtension to build the model download URL.
	 */
	@Value("${portal.model.downloadpath}")
	private String modelUrlPath;

	@Value("${portal.updatestate.path}")
	private String updateStateUrlPath;

	@Value("${portal.updatescore.path}")
	private String updateScoreUrlPath;

	/**
	 * Target of the form post that registerUser sends when forward=true.
	 */
	@Value("${portal.authentication.path}")
	private String authenticateUrlPath;
	
	/**
	 * Target of the name check that renameUser runs before touching the adaptor.
	 */
	@Value("${portal.check.path}")
	private String checkForRenamePath;
	
	/**
	 * Target of the second renameUser post, sent after the adaptor has already renamed the player.
	 */
	@Value("${portal.rename.path}")
	private String renameUserPath;

	/**
	 * Root directory holding one subdirectory per family id, each with the cached family archive,
	 * the models subdirectory and one directory per simulation id.
	 */
	@Value("${workdir}")
	private String workDir;

	/**
	 * Staging directory for FileDownloadHandler; prepareSimulation checks it for an earlier file
	 * before downloading, and listSimulations skips it when it sits inside workDir.
	 */
	@Value("${download.path}")
	private String downloadPath;

	@Value("${modelfamily.fileextension}")
	private String modelFamilyFileExtension;

	/**
	 * Name of the per-family directory that caches model files; listSimulations skips it when
	 * scanning for simulation directories.
	 */
	@Value("${modelfamily.modelssubdir}")
	private String modelFamilyModelSubdir;

	/**
	 * Path, relative to a simulation directory, of the family XML that is both passed to the
	 * adaptor constructor and unmarshalled into ModelFamily.
	 */
	@Value("${modelfamily.configfile}")
	private String modelFamilyConfigFile;

	@Value("${model.fileextension}")
	private String modelFileExtension;
	
	/**
	 * Web-application path whose jar files are added to each simulation class loader; it is turned
	 * into a disk path with ServletContext.getRealPath.
	 */
	@Value("${gameadaptor.path}")
	private String gameAdaptorPath;
	
	/**
	 * Seconds longPoll waits for an event; the initializer is overwritten when Spring injects the
	 * property.
	 */
	@Value("${gameengine.longpolltimeout}")
	private int longPollTimeout = 30; //in seconds
	
	/**
	 * Consulted only by renameUser: when true, an unreachable portal does not stop a rename.
	 */
	@Value("${gameengine.standalone}")
	private boolean standAlone;

	private Logger log = Logger.getLogger(getClass());

	@Autowired
	private PortalProtocol portalProtocol;

	@Autowired
	private SimulationUtils simulationUtils;

	/**
	 * Appended to the family id to name the log archive, e.g. family f1 gives f1_logs.zip in the
	 * simulation directory.
	 */
	private static final String RESULTS_FILE_POSTFIX = "_logs.zip";

	/**
	 * 365 days times 86,400 seconds is 31,536,000, well inside int range; used as the max age of
	 * player cookies.
	 */
	private static final int NUMBER_OF_SECONDS_IN_A_YEAR = (int) TimeUnit.DAYS.toSeconds(365);
	
	/**
	 * Property key, inside the logger config file, whose value is the log directory created for
	 * the simulation.
	 */
	private static final String LOGGER_CONFIG_DIR_PATH = "dir.path";
	/**
	 * File name, relative to the simulation directory, of the properties file written by
	 * prepareSimulation and read by downloadLog; synchronizeState treats its presence as a sign
	 * that simulation files remain.
	 */
	private static final String SIMPLE_MODEL_LOGGER_CONFIG = "simple.model.logger.config";
	/**
	 * Prefix of the temporary log directory; createTempDirectory adds a random suffix, which is
	 * why the chosen path has to be stored in the config file.
	 */
	private static final String LOGS_DIR_PREFIX = "logs";
	
	/**
	 * Cookie names are this prefix, an underscore and the join or admin hash, e.g. playerId_abc
	 * for hash abc, so one browser can hold a player id per simulation.
	 */
	private static final String COOKIE_PLAYER_ID = "playerId";
	/**
	 * Appended to the simulation directory path string, so the static client pages must sit in a
	 * WebContent folder at the root of the unzipped family archive.
	 */
	private static final String SIMULATION_WEB_CONTENT = "/WebContent/";

	/**
	 * Response handler that stores a download inside downloadPath under the file name announced in
	 * the Content-Disposition header. The body is first written to a new pet_ temporary file, then
	 * moved to a sibling named after the filename parameter, replacing an existing file of that
	 * name. It returns null when the response has no entity or no filename parameter, and callers
	 * treat null as a failed download.
	 */
	private final class FileDownloadHandler implements ResponseHandler<Path> {
		@Override
		public Path handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			HttpEntity entity = response.getEntity();
			// No body means nothing to save; null tells the caller the download failed.
			if (entity == null) return null;
			
			Header headerFileName = response.getFirstHeader("Content-Disposition");
			if (headerFileName != null) {
				// The first header element that carries a filename parameter decides the result;
				// elements without one are skipped.
				for (HeaderElement headerElement : headerFileName.getElements()) {
					NameValuePair filenameNameValuePair = headerElement.getParameterByName("filename");
					if (filenameNameValuePair != null) {
						Path downloadedFile = null;
						String incomingFileName = filenameNameValuePair.getValue();
						
						try {
							Path downloadDir = Paths.get(downloadPath);
							// Created on demand so the first download after startup does not fail
							// on a missing directory.
							if (!Files.exists(downloadDir)) Files.createDirectories(downloadDir);
	
							// A fresh unique name keeps concurrent downloads from writing into the
							// same file before they are renamed.
							downloadedFile = Files.createTempFile(downloadDir, "pet_", null);
							try (FileOutputStream outstream = new FileOutputStream(downloadedFile.toFile())) {
								entity.writeTo(outstream);
							}
							// Consuming after writing releases any remaining content so the
							// connection can be reused.
							EntityUtils.consume(entity);
							// The server-given name is resolved next to the temp file, so for
							// filename f1.zip the result is downloadPath/f1.zip.
							Path movedFile = downloadedFile.resolveSibling(incomingFileName);
							Files.move(downloadedFile, movedFile, StandardCopyOption.REPLACE_EXISTING);
							return movedFile;
						} finally {
							// After a successful move the temp path no longer exists, so this
							// deletes it only when writing or moving failed.
							if (downloadedFile != null && downloadedFile.toFile().exists()) {
								downloadedFile.toFile().delete();
							}
							
							// Closes the content stream on both the success and failure paths.
							if (response.getEntity() != null && response.getEntity().getContent() != null)
								response.getEntity().getContent().close();
						}
					}
				}
			}
		
			// Reached both when the header is missing and when none of its elements has a filename
			// parameter.
			log.warn("No Content-Disposition header in the response.");
			return null;
		}
	}

	/**
	 * Creates simulation simId from family familyId and model modelId and exposes it under the
	 * given user and admin hashes. The outcome goes back in PortalProtocol result-code and message
	 * headers, with status 500 on failures; success sets only the success code and leaves the
	 * status alone. Steps run in order: refuse a known id, prepare directories, obtain and unzip
	 * the family archive, write the logger config, obtain the model, build the class loader and
	 * adaptor, map the static pages, register the simulation.
	 */
	@RequestMapping(value = "/prepare-sim/{familyId}/{modelId}/{simId}", method = RequestMethod.GET)
	public void prepareSimulation(@PathVariable("familyId") String familyId,
								@PathVariable("modelId") int modelId,
								@PathVariable("simId") int simId,
								@RequestParam("userHash") String userHash,
								@RequestParam("adminHash") String adminHash,
								HttpServletRequest request,
								HttpServletResponse response) {

		// Filled by the anonymous file visitor below, hence final; order is simulation jars, then
		// adaptor jars, then the simulation directory itself.
		final List<URL> urls = new ArrayList<>();
		try {
			// A second prepare for a live id is refused so the running SimulationInfo and its URL
			// mappings are not replaced.
			if (simulationRegistry.getSimulation(simId) != null) {
				String errorMessage = "There is already a simulation for the provided id.";
				log.error(errorMessage);
				response.setHeader(PortalProtocol.PREPARESIMULATION_HEADER_RESULT_CODE, PortalProtocol.PREPARESIMULATION_RESULT_SIMULATIONID_ALREADY_EXISTS);
				response.setHeader(PortalProtocol.PREPARESIMULATION_HEADER_RESULT_MESSAGE, errorMessage);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}

			// Example: familyId f1, modelId 3 and simId 7 give workDir/f1 for the family,
			// workDir/f1/7 for the simulation and workDir/f1/<models subdir>/3 plus the model
			// extension for the model file.
			Path modelFamilyDir = Paths.get(workDir + File.separator + familyId);
			Path modelFamilyTmpFile = Paths.get(downloadPath, familyId + modelFamilyFileExtension);
			Path simDir = modelFamilyDir.resolve(String.valueOf(simId));
			Path modelFile = modelFamilyDir.resolve(modelFamilyModelSubdir).resolve(modelId + modelFileExtension);

			// Creating simulation directory if needed
			if (!Files.isDirectory(modelFamilyDir)) Files.createDirectories(modelFamilyDir.resolve(modelFamilyModelSubdir));
			// A leftover directory for this id is wiped so the unzip below starts from an empty
			// tree and no old logs or jars end up in the new class loader.
			if (Files.exists(simDir)) {
				log.info("simulation directory '" + simDir + "' already exists, deleting");
				FileUtils.deleteDirectory(simDir.toFile());
			}

			Files.createDirectories(simDir);

			// Downloading or reusing the modelfamily zip file
			Path modelFamilyFile = modelFamilyDir.resolve(modelFamilyTmpFile.getFileName());
			// The family archive is cached in the family directory and reused by later simulations
			// of the same family; the staging directory and the portal are consulted only when it
			// is absent.
			if (!Files.exists(modelFamilyFile)) {
				// A file already staged under the expected name is taken as the download and not
				// fetched again.
				if (!Files.exists(modelFamilyTmpFile)) {
					HttpGet httpGet = new HttpGet(portalBaseUrl + modelFamilyUrlPath + familyId + modelFamilyFileExtension);

					ResponseHandler<Path> fileDownLoadHandler = new FileDownloadHandler();
					HttpClient httpClient = new DefaultHttpClient();
					// The handler names the file after Content-Disposition, so the returned path
					// may differ from the name computed above; the move below still files it under
					// the expected name.
					modelFamilyTmpFile = httpClient.execute(httpGet, fileDownLoadHandler);
				}
				// Null covers a missing entity or filename header; the existence check covers a
				// file that is gone by now.
				if (modelFamilyTmpFile != null && Files.exists(modelFamilyTmpFile)) {
					Files.move(modelFamilyTmpFile, modelFamilyFile);
				} else {
					String errorMessage = "Could not retrieve the model family file.";
					log.error(errorMessage);
					response.setHeader(PortalProtocol.PREPARESIMULATION_HEADER_RESULT_CODE, PortalProtocol.PREPARESIMULATION_RESULT_NO_MODELFAMILY);
					response.setHeader(PortalProtocol.PREPARESIMULATION_HEADER_RESULT_MESSAGE, errorMessage);
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					return;
				}
			}

			// Unzip the Model Family File
			FileOutputStream outStream = null;
			try {
				// Extracts the cached archive into the fresh simulation directory, so each
				// simulation works on its own copy of the family files.
				ZipUtils.unzip(modelFamilyFile.toString(), simDir.toString());
				Properties prop = new Properties();
				String configFile = simDir.resolve(SIMPLE_MODEL_LOGGER_CONFIG).toString();
				// The log directory is created inside the simulation directory, so the logs stay
				// with that simulation's files; its path is saved because the temp name is random.
				prop.setProperty(LOGGER_CONFIG_DIR_PATH, Files.createTempDirectory(simDir, LOGS_DIR_PREFIX).toString());
				// Overwrites the config file if the archive itself contained one.
				outStream = new FileOutputStream(configFile, false);
				prop.store(outStream, "");
				// The finally block closes again; a second close of a FileOutputStream has no
				// effect.
				outStream.close();
			} catch (IOException e) {
				String errorMessage = "Could not unzip the model family file.";
				log.error(errorMessage, e);
				response.setHeader(PortalProtocol.PREPARESIMULATION_HEADER_RESULT_CODE, PortalProtocol.PREPARESIMULATION_RESULT_NO_MODELFAMILY);
				response.setHeader(PortalProtocol.PREPARESIMULATION_HEADER_RESULT_MESSAGE, errorMessage);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			} finally {
				if (outStream != null) outStream.close();
			}
			
			

			// Downloading the model file
			if (!Files.exists(modelFile)) {
				// Like the family archive, a model file already staged in downloadPath is reused
				// before asking the portal.
				Path tmpModelFile = Paths.get(downloadPath, modelFile.getFileName().toString());
				if (!Files.exists(tmpModelFile)) {
					HttpGet httpGet = new HttpGet(portalBaseUrl + modelUrlPath + modelId + modelFileExtension);

					ResponseHandler<Path> fileDownLoadHandler = new FileDownloadHandler();
					HttpClient httpClient = new DefaultHttpClient();
					tmpModelFile = httpClient.execute(httpGet, fileDownLoadHandler);
				}

				// A null download leaves modelFile absent, which the check below turns into a
				// NO_MODEL error.
				if (tmpModelFile != null) Files.move(tmpModelFile, modelFile);
			}

			// Covers both a failed download and a move that did not happen.
			if (!Files.exists(modelFile)) {
				String errorMessage = "Could not retrieve the model file.";
				log.error(errorMessage);
				response.setHeader(PortalProtocol.PREPARESIMULATION_HEADER_RESULT_CODE, PortalProtocol.PREPARESIMULATION_RESULT_NO_MODEL);
				response.setHeader(PortalProtocol.PREPARESIMULATION_HEADER_RESULT_MESSAGE, errorMessage);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}

			// preparing to instantiate

			Files.walkFileTree(simDir, new SimpleFileVisitor<Path>(){
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					// The visitor walks the whole tree, so jars in nested folders of the archive
					// are found too; other files are ignored.
					if (file.getFileName().toString().endsWith(".jar")) {
						urls.add(file.toUri().toURL());
					}
					return FileVisitResult.CONTINUE;
				}
			});
			// The adaptor jars come from the web application's own folder, turned into a disk path
			// by getRealPath.
			try (DirectoryStream<Path> directory = Files.newDirectoryStream(Paths.get(servletContext.getRealPath(gameAdaptorPath)), "*.jar")) {
				for(Path jarPath: directory) {
					urls.add(jarPath.toUri().toURL());
				}
			}
			// The directory itself goes last so plain class and resource files at its root can be
			// loaded.
			urls.add(simDir.toUri().toURL());

			try {
				// The parent is the controller's class loader; with standard parent-first
				// delegation, IGameAdaptor and the shared data classes resolve to the same types
				// the controller uses, which lets the cast below succeed.
				ClassLoader classLoader = new URLClassLoader(urls.toArray(new URL[0]), this.getClass().getClassLoader());
				// The adaptor class is loaded by name through the new loader and built with its
				// (URL, URL) constructor: the family config URL and the model file URL.
				IGameAdaptor gameAdaptor = (IGameAdaptor) Class
					.forName("ai.bradalix.crisis.game.adaptor.GameAdaptor", true, classLoader)
					.getConstructor(URL.class, URL.class).newInstance(
					     simDir.resolve(modelFamilyConfigFile).toUri().toURL(),
					     modelFile.toUri().toURL()
					);
				// The same config is unmarshalled again with the controller's own ModelFamily
				// class, and this copy is what registerUser, message and parseArgsNowInProperOrder
				// read.
				ModelFamily family = (ModelFamily) JAXBContext.newInstance(ModelFamily.class)
					.createUnmarshaller().unmarshal(simDir.resolve(modelFamilyConfigFile).toUri().toURL());

				// init runs before the pages are mapped or the simulation registered; if it throws
				// a RuntimeException, the outer catch reports a miscellaneous error and nothing is
				// registered.
				gameAdaptor.init();
				// HINT: Constructing a request handler for hosting static resources. ( To serve the simulation specific client pages.)
				ResourceHttpRequestHandler resourceHandler = new ResourceHttpRequestHandler();
				resourceHandler.setServletContext(servletContext);
				resourceHandler.setApplicationContext(applicationContext);
				// Serves files from the simulation's WebContent folder; the handler must be
				// initialised by afterPropertiesSet before use.
				resourceHandler.setLocations(Arrays.<Resource>asList(new FileSystemResource(simDir.toString() + SIMULATION_WEB_CONTENT)));
				try {
					resourceHandler.afterPropertiesSet();
				} catch (Exception e) {
					// Wrapped so it reaches the outer RuntimeException catch and becomes a
					// miscellaneous error.
					throw new IllegalStateException(e);
				}

				// HINT: Register handler mapping to this instance
				synchronized (simpleUrlHandlerMapping) {
					@SuppressWarnings("unchecked")
					Map<String, HttpRequestHandler> urlMap = (Map<String, HttpRequestHandler>) simpleUrlHandlerMapping.getUrlMap();
					// Both hashes map to the same handler, e.g. /join/u1/index.html and
					// /admin/a1/index.html serve the same WebContent file.
					urlMap.put("/join/" + userHash + "/**", resourceHandler);
					urlMap.put("/admin/" + adminHash + "/**", resourceHandler);
					try {
						// Re-initialisation makes the mapping pick up the new entries; on failure
						// both entries are removed before the exception goes on to the outer
						// catch, leaving the map as it was.
						simpleUrlHandlerMapping.initApplicationContext();
					} catch (IllegalStateException e) {
						urlMap.remove("/join/" + userHash + "/**");
						urlMap.remove("/admin/" + adminHash + "/**");
						throw e;
					}
				}
				// Registration comes last, so the play endpoints see a simulation only once its
				// adaptor, config and pages are ready.
				simulationRegistry.putSimulation(simId,
						new SimulationInfo(familyId, modelId, simId, gameAdaptor, family, userHash, adminHash));
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException | InvocationTargetException | NoSuchMethodException | JAXBException e) {
				String errorMessage = "Could not load the game config from " + simDir.resolve(modelFamilyConfigFile);
				log.error(errorMessage, e);
				response.setHeader(PortalProtocol.PREPARESIMULATION_HEADER_RESULT_CODE, PortalProtocol.PREPARESIMULATION_RESULT_CANNOT_INSTANTIATE_MODEL);
				response.setHeader(PortalProtocol.PREPARESIMULATION_HEADER_RESULT_MESSAGE, errorMessage);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}

			// The status is left untouched, so a successful prepare is signalled by this header
			// alone.
			response.setHeader(PortalProtocol.PREPARESIMULATION_HEADER_RESULT_CODE, PortalProtocol.PREPARESIMULATION_RESULT_SUCCESS);
		} catch (IOException | RuntimeException e) {
			log.error("Error during downloading and instantiating simulation ( " + familyId + " / " + modelId + " / " + simId + " )", e);
			response.setHeader(PortalProtocol.PREPARESIMULATION_HEADER_RESULT_CODE, PortalProtocol.PREPARESIMULATION_RESULT_MISCELLANEOUS_ERROR);
			response.setHeader(PortalProtocol.PREPARESIMULATION_HEADER_RESULT_MESSAGE, e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Joins the caller to the simulation behind hash and answers with a status code and the player
	 * id. A hash found as an admin hash makes the caller the admin; otherwise it is looked up as a
	 * user hash. A browser that already holds this simulation's cookie is reconnected instead of
	 * registered again. New players may be checked against the portal, are bound to the first free
	 * agent of the requested type, get a MessageTriggerListener for longPoll, and receive a
	 * one-year playerId cookie.
	 */
	@RequestMapping(value = "/play/{hash}", params = { "method=register" })
	public @ResponseBody Map<String, Object> registerUser (
			@PathVariable("hash") String hash,
			@RequestParam(value="type", required=false) String type,
			@RequestParam(value="user", required=false) String user,
			@RequestParam(value="passwd", required=false) String password,
			@RequestParam(value="forward", required=false, defaultValue="false") boolean forward,
			HttpServletRequest request,
			HttpServletResponse response) {
		boolean isAdmin = false;
		SimulationInfo simulationInfo = simulationRegistry.getSimulationByAdminHash(hash);
		if (simulationInfo != null) {
			isAdmin = true;
		} else {
			simulationInfo = simulationRegistry.getSimulationByUserHash(hash);
		}

		// Unknown simulations, and states whose canJoin is false, answer SIMULATION_ENDED before
		// any cookie is read.
		if (simulationInfo == null || !simulationInfo.state.canJoin()) {
			// If the player wants to register, but no simulation found or it's not in good state.
			final Map<String, Object> result = new HashMap<>();
			result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_SIMULATION_ENDED);
			return result;
		}
		
		// Users must name an agent type; the admin may omit it to join without an agent.
		if (!isAdmin && type == null) {
			final Map<String, Object> result = new HashMap<>();
			result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_MISSING_AGENT_TYPE);
			return result;
		}
		
		// A supplied user name becomes the player id; otherwise one is generated further down.
		String playerId = user;
		
		// Hint: Handling the cookie.
		IGameAdaptor gameAdaptor = simulationInfo.adaptor;
		Cookie[] cookies = request.getCookies();
		// Only cookies whose names start with the playerId prefix are considered.
		if (cookies != null) for (Cookie cookie : cookies) {
			if (cookie.getName().startsWith(COOKIE_PLAYER_ID)) {
				if(cookie.getName().equals(COOKIE_PLAYER_ID + "_" + hash)) {
					String cookiePlayerId = cookie.getValue();
					
					// Reconnection needs the request's user, if any, to equal the cookie value,
					// and either an admin joining without a type or a cookie value already bound
					// to an agent. Example: cookie value 5, empty user and player 5 bound
					// reconnects as 5; user anna with cookie 5 answers NOT_ALREADY_REGISTERED.
					if ((user == null || user.isEmpty() || cookiePlayerId.equals(user)) &&
							((type == null && isAdmin) ||
								gameAdaptor.getAgentBindings().getPlayer2agent().containsKey(cookiePlayerId))) {
						// A poll still waiting for the old connection is removed and woken; since
						// it is no longer registered, that longPoll returns MULTIPLE_LONGPOLL.
						Thread longPollThread = simulationInfo.longPollThreads.remove(cookiePlayerId);
						if(longPollThread != null) {
							longPollThread.interrupt();
						}
						
						// Events queued before the reconnect are dropped so the new page does not
						// receive stale results.
						simulationInfo.userTriggers.get(cookiePlayerId).events.clear();
						
						Map<String, Object> result = new HashMap<>();
						result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_OK);
						result.put(ClientProtocol.KEY_PLAYER_ID, cookiePlayerId);
						
						return result;
					} else {
						final Map<String, Object> result = new HashMap<>();
						result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_NOT_ALREADY_REGISTERED);
						return result;
					}	
				} else if (cookie.getName().substring(COOKIE_PLAYER_ID.length(),COOKIE_PLAYER_ID.length()+1).equals("_")) {
					String cookieHash = cookie.getName().substring(COOKIE_PLAYER_ID.length()+1);
					
					if (simulationRegistry.getSimulationByUserHash(cookieHash) == null &&
							simulationRegistry.getSimulationByAdminHash(cookieHash) == null) {
						Cookie cookie2delete = new Cookie(COOKIE_PLAYER_ID + "_" + cookieHash, "");
						cookie2delete.setMaxAge(0);
						response.addCookie(cookie2delete);
					}
				} else {
					log.warn("SimulationData cookie with unrecogisable name: '" + cookie.getName() + "'" );
				}
			}
		}

		// HINT: No cookie with playerID found. Or it doesn't match with the user name. So generate a new (or use the user name.)
		if (playerId == null || playerId.isEmpty()) {
			// Ids generated here are checked further down against the existing bindings.
			playerId = String.valueOf(simulationInfo.nextUserId());
		}

		// With forward=true the portal must accept the name and password; without it no portal
		// call is made.
		if (forward) {
			HttpPost httpPost = new HttpPost(portalBaseUrl + authenticateUrlPath);
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair(PortalProtocol.AUTHENTICATE_SIMID, String.valueOf(simulationInfo.simId)));
			// The user name is sent when present, otherwise the generated player id.
			params.add(new BasicNameValuePair(PortalProtocol.AUTHENTICATE_USERNAME, user != null && !user.isEmpty() ? user : playerId));
			params.add(new BasicNameValuePair(PortalProtocol.AUTHENTICATE_PASSWORD, password));

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpPost);
				// The client is shut down after its single request, so each call opens a fresh
				// connection.
				httpClient.getConnectionManager().shutdown();

				final Map<String, Object> result = new HashMap<>();
				if (httpResponse.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) {
					log.error("Could not authenticate user '" + user + "'. Received http response: " + httpResponse.getStatusLine());
					result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_AUTH_FAILED);
				} else {
					Header[] resultHeaders = httpResponse.getHeaders(PortalProtocol.AUTHENTICATE_RESULT_HEADER);
					if (resultHeaders.length < 1) {
						log.error("Could not authenticate user '" + user + "'. No " + PortalProtocol.AUTHENTICATE_RESULT_HEADER + " header in the response");
						result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_AUTH_FAILED);
					} else {
						// Only the first result header counts; SUCCESS leaves the result empty,
						// and each other value fills it.
						switch (resultHeaders[0].getValue()) {
						case PortalProtocol.AUTHENTICATE_RESULT_SUCCESS:
							break;
						case PortalProtocol.AUTHENTICATE_RESULT_FAILURE:
							log.error("Could not authenticate user '" + user + "'. Wrong password!" );
							result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_AUTH_FAILED);
							break;
						case PortalProtocol.AUTHENTICATE_RESULT_NAME_ALREADY_IN_USE:
							log.error("Could not authenticate user '" + user + "'. User already exists!");
							result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_USERNAME_ALREADY_IN_USE);
							break;
						case PortalProtocol.AUTHENTICATE_RESULT_BAD_NAME:
							log.error("Could not authenticate user '" + user + "'. Bad name!");
							result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_BAD_USERNAME);
							break;
						default:
							log.error("Could not authenticate user '" + user + "'. Undefined response: '" + resultHeaders[0].getValue() + "'");
							result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_AUTH_FAILED);
							break;
						}
						
					}
				}

				// An empty map means the portal accepted the user and registration continues.
				if (!result.isEmpty()) {
					return result;
				}
			} catch (IOException e) {
				log.error("Could not authenticate user '" + user + "'", e);
			}
		} //else: ignore forwards to Portal

		// trying to check if the type exists in the family.
		if(type != null) {
			boolean agentTypeExists = false;
			List<Agent> agentList = simulationInfo.modelFamily.getAgents().getAgent();
			for(Agent agent : agentList) {
				if (agent.getAgentType().equals(type)) {
					agentTypeExists = true;
					break;
				}
			}
			if (!agentTypeExists) {
				final Map<String, Object> result = new HashMap<>();
				result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_INVALID_AGENT_TYPE);
				return result;
			}
		}
		
		BoundAgents agentBindings = gameAdaptor.getAgentBindings();
		// Thrown out of the handler rather than answered with a status code.
		if (agentBindings.getPlayer2agent().containsKey(playerId)) {
			throw new RuntimeException("Freshly generated playerId ( " + playerId + " ) already in use by agent " + agentBindings.getPlayer2agent().get(playerId));
		}
		
		final String agentAdminType = simulationInfo.modelFamily.getAgents().getAdminAgentType();
		// An admin who names a type must name the family's admin agent type.
		if (isAdmin && (type != null && !type.equals(agentAdminType))) {
			final Map<String, Object> result = new HashMap<>();
			result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_INVALID_AGENT_TYPE);
			return result;
		}
		
		if (isAdmin) {
			// Under the simulation lock the first admin to register claims the slot; the same id
			// may register again, while a different id gets ADMIN_ALREADY_REGISTERED.
			synchronized (simulationInfo) {
				if (simulationInfo.adminUserId == null) {
					simulationInfo.adminUserId = playerId;
				} else if (!simulationInfo.adminUserId.equals(playerId)) {
					final Map<String, Object> result = new HashMap<>();
					result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_ADMIN_ALREADY_REGISTERED);
					return result;
				}
			}
		}
		
		//HINT: when the admin should also play and it is typed and there is not an admin assigned
		int reserved = 0;
		synchronized (simulationInfo) {
			if (!isAdmin && simulationInfo.adminUserId == null && agentAdminType != null && agentAdminType.equals(type)) {
				reserved = 1;
			}
		}
		
		// An admin without a type binds no agent and only observes.
		if (!(type == null && isAdmin)) { //if it is not an admin-only simulation
			// For a user the type was checked above against the family, so the lookup uses a known
			// type.
			List<?> unboundAgents = agentBindings.getAgentType2unboundAgents().get(type);
			if (unboundAgents.size() <= reserved) {
				final Map<String, Object> result = new HashMap<>();
				result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_REGISTER_FAILED);
				return result;
			}
			
			// The first free agent of the type is bound to the new player.
			Object agent = unboundAgents.get(0);
			gameAdaptor.registerPlayerForAgent(playerId, type, GameAdaptorApiUtils.getConcreteAgentId(agent));
		}
		
		// Each newly registered player, admin or not, gets a listener, which message fills with
		// triggers and longPoll reads events from.
		MessageTriggerListener triggerListener = new MessageTriggerListener();
		simulationInfo.userTriggers.put(playerId, triggerListener);
		simulationInfo.adaptor.addAdaptorListener(triggerListener);
		
		// The cookie name carries the hash, so the same browser can be a player in several
		// simulations at once.
		Cookie playerCookie = new Cookie(COOKIE_PLAYER_ID + "_" + hash, playerId);
		playerCookie.setMaxAge(NUMBER_OF_SECONDS_IN_A_YEAR);
		response.addCookie(playerCookie);
		
		final Map<String, Object> result = new HashMap<>();
		result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_OK);
		result.put(ClientProtocol.KEY_PLAYER_ID, playerId);

		return result;
	}

	/**
	 * Handles play calls whose method parameter is not claimed by one of the params-restricted
	 * mappings. The caller is found by cookie and the arguments are parsed in declared order. If
	 * the message is declared with fireOn triggers, it is stored per trigger in the player's
	 * listener, or removed when disable=true, and longPoll runs it later; otherwise it goes
	 * straight to the adaptor and its return value is sent back.
	 */
	@RequestMapping(value = "/play/{hash}")
	public @ResponseBody Map<String, Object> message (@PathVariable("hash") String hash,
			@RequestParam(value = "method") String methodName,
			@RequestParam(value = "disable", required=false, defaultValue="false") boolean disableTriggeredMethod,
			HttpServletRequest request) {
		
		SimulationInfo simulationInfo = simulationRegistry.getSimulationByAdminHash(hash);
		if (simulationInfo == null) {
			simulationInfo = simulationRegistry.getSimulationByUserHash(hash);
		}
		
		if (simulationInfo == null || !simulationInfo.state.canJoin()) {
			
			final Map<String, Object> result = new HashMap<>();
			result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_SIMULATION_ENDED);
			return result;
		}

		IGameAdaptor gameAdaptor = simulationInfo.adaptor;
		String playerId = null;
		// Hint: Handling the cookie
		Cookie[] cookies = request.getCookies();
		if (cookies != null) for (Cookie cookie : cookies) {
			// Only the cookie for this exact hash identifies the caller; its value is the player
			// id and is not checked against the bindings here.
			if (cookie.getName().equals(COOKIE_PLAYER_ID + "_" + hash)) {
				playerId = cookie.getValue();
				break;
			}
		}

		if (playerId == null) {
			// Hint: Such cookie with a known value not found.
			log.error("Unknown player sent the message " + methodName + " with hash '" + hash + "'");
			final Map<String, Object> result = new HashMap<>();
			result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_NOT_ALREADY_REGISTERED);
			return result;
		}

		List<Object> arguments;
		try {
			// Parse failures are answered with an EXCEPTION status; an undeclared method name
			// raises IllegalArgumentException in getParamsFor, which this catch does not cover.
			arguments = parseArgsNowInProperOrder(simulationInfo.simId, request);
		} catch (ClassNotFoundException | IOException e) {
			log.error("Exception while handling method '" + methodName + "'", e);
			final Map<String, Object> result = new HashMap<>();
			result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_EXCEPTION);
			result.put(ClientProtocol.KEY_SIMULATION_RESPONSE, e.getMessage());
			return result;
		}
		
		// A missing listener means the player was never registered or longPoll removed it after
		// the simulation ended.
		MessageTriggerListener triggerListener = simulationInfo.userTriggers.get(playerId);
		if (triggerListener == null) {
			log.warn("SimulationData already ended when message '" + methodName + "' is received");
			final Map<String, Object> result = new HashMap<>();
			result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_SIMULATION_ENDED);
			return result;
		}

		// Model-level messages are looked up first; agent messages are consulted only when no
		// model message has this name.
		ModelMessages.ModelMessage modelMessage = GameAdaptorApiUtils.getModelMessage(simulationInfo.modelFamily, methodName);
		
		if (modelMessage != null) {
			List<MessageTrigger> fireOns = modelMessage.getFireOn();
			if (fireOns != null && !fireOns.isEmpty()) {

				for (MessageTrigger fireOn : fireOns) {
					// With disable=true the stored call for each trigger is removed by name and
					// nothing runs now.
					if (disableTriggeredMethod) {
						triggerListener.removeTrigger(fireOn, methodName);
					} else {
						// Arguments are stored as parsed, including event and Throwable
						// placeholders, and are completed when the trigger fires.
						triggerListener.addTrigger(fireOn, new MessageSignature(methodName, arguments.toArray(new Object[0])));
					}
				}
				
				final Map<String, Object> result = new HashMap<>();
				result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_OK);

				return result;
			}
		} else {
			// The agent message is looked up for the caller's own agent type; an admin without an
			// agent has no type in the bindings.
			Messages.Message agentMessage = GameAdaptorApiUtils.getAgentMessage (simulationInfo.modelFamily,
				gameAdaptor.getAgentBindings().getPlayer2agentType().get(playerId), methodName);
			if (agentMessage != null) {
				List<MessageTrigger> fireOns = agentMessage.getFireOn();
				if (fireOns != null && !fireOns.isEmpty()) {

					for (MessageTrigger fireOn : fireOns) {
						if (disableTriggeredMethod) {
							triggerListener.removeTrigger(fireOn, methodName);
						} else {
							triggerListener.addTrigger(fireOn, new MessageSignature(methodName, arguments.toArray(new Object[0])));
						}
					}
					
					final Map<String, Object> result = new HashMap<>();
					result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_OK);

					return result;
				}
			}
		}
		
		// Messages without triggers, including declared messages whose fireOn list is empty, run
		// at once.
		final Map<String, Object> result = new HashMap<>();
		try {
			Object gameResponse = gameAdaptor.handleMessage(methodName, playerId, arguments.toArray(new Object[arguments.size()]));
			result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_OK);
			result.put(ClientProtocol.KEY_SIMULATION_RESPONSE, gameResponse);
		} catch (Exception e) {
			log.error("Exception while handling method '" + methodName + "'", e);
			
			result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_EXCEPTION);
			
			String msg = e.getMessage();
			// When the adaptor invokes the model reflectively, a RuntimeException wrapping an
			// InvocationTargetException holds the model's own exception two levels down, and that
			// message is what the client receives.
			if (e instanceof RuntimeException && e.getCause() != null && 
				e.getCause() instanceof InvocationTargetException &&
				e.getCause().getCause() != null) {
				msg = e.getCause().getCause().getMessage();
			}
			
			result.put(ClientProtocol.KEY_SIMULATION_RESPONSE, msg);
		}
		return result;
	}

	/**
	 * Builds the argument list for the request's method in the order its parameters are declared
	 * in the family, not in request order. Each declared type is looked up in
	 * Converter.builtInMap, else loaded by name through the adaptor's class loader so model
	 * classes resolve. Event-typed parameters become EventArgument placeholders and Throwable
	 * parameters an empty Throwable, both replaced by longPoll when a trigger fires; absent
	 * request parameters give null; the rest are read as JSON.
	 */
	@SuppressWarnings("unchecked")
	private List<Object> parseArgsNowInProperOrder (int simId, HttpServletRequest request) throws ClassNotFoundException, JsonParseException, JsonMappingException, IOException {
		List<Object> arguments = new ArrayList<>();
		// The method name comes from the request itself, not from the caller's own methodName
		// argument.
		String messageId = request.getParameter("method");
		if (messageId == null) throw new IllegalArgumentException("'method' is undefined");
		ObjectMapper objectMapper = new ObjectMapper();

		for (Parameter act : getParamsFor(simId, messageId)) {
			Class<?> parameterClass = Converter.builtInMap.get(act.getType());
			if (parameterClass == null) {
				SimulationInfo simulationInfo = simulationRegistry.getSimulation(simId);
				// Class.forName with initialise=true runs the static initialisers of model classes
				// on first use.
				parameterClass = Class.forName(act.getType(), true, simulationInfo.adaptor.getClass().getClassLoader());
			}

			// The placeholder carries only the declared type name; longPoll fills in the event
			// whose class name matches.
			if (GameAdaptorEvent.class.isAssignableFrom(parameterClass)) {
				arguments.add(new EventArgument(act.getType(), null));
				continue;
			}

			if (Throwable.class.isAssignableFrom(parameterClass)) {
				arguments.add(new Throwable());
				continue;
			}

			String parameter = request.getParameter(act.getName());
			if (parameter == null) {
				arguments.add(null);
				continue;
			}

			// Values are JSON text: a number parameter sent as 42 reads as 42, while a String
			// parameter must be sent quoted, as "abc", since bare abc is not valid JSON.
			arguments.add(objectMapper.readValue(parameter, parameterClass));
		}

		return arguments;
	}

	/**
	 * Finds the declared parameters for messageId, searching model messages first, then each agent
	 * in turn, its messages before its actions; the first id match wins, so a model message
	 * shadows an agent message of the same id. An unknown id raises IllegalArgumentException
	 * whether or not the family declares agents.
	 */
	private List<Parameter> getParamsFor(int simId, String messageId) {
		ModelMessages modelMessages = simulationRegistry.getSimulation(simId).modelFamily.getModelMessages();
		if (modelMessages != null) { 
			for (ModelMessages.ModelMessage mm : modelMessages.getModelMessage()) {
				if (messageId.equals(mm.getMessageId())) {
					return mm.getParam();
				}
			}
		}
		
		Agents agents = simulationRegistry.getSimulation(simId).modelFamily.getAgents();
		if (agents != null) {
			for (Agent agent : agents.getAgent()) {
				Messages messages = agent.getMessages();
				if (messages != null) {
					for (Messages.Message msg : messages.getMessage()) {
						if (messageId.equals(msg.getMessageId())) {
							return msg.getParam();
						}			
					}
				}
				
				Actions actions = agent.getActions();
				if (actions != null) {
					for (Actions.Action action : actions.getAction()) {
						if (messageId.equals(action.getActionId())) {
							return action.getParam();
						}			
					}
				}
			}
			throw new IllegalArgumentException("'method' is invalid");
		}
		throw new IllegalArgumentException("'method' is invalid");		
	}

	/**
	 * Waits for trigger events of the calling player and returns one response entry per executed
	 * stored call. One waiting poll per player is kept: a new poll replaces and interrupts an
	 * older one. The first event is awaited for up to longPollTimeout seconds, then all further
	 * queued events are drained so one response can carry several results. A SIMULATION_END event
	 * makes this the player's last poll, since the listener is removed afterwards.
	 */
	@RequestMapping(value = "/play/{hash}", params={"method=longPoll"})
	public @ResponseBody List<Map<String, Object>> longPoll(@PathVariable String hash, HttpServletRequest request) {
		SimulationInfo simulationInfo = simulationRegistry.getSimulationByAdminHash(hash);
        if (simulationInfo == null) {
            simulationInfo = simulationRegistry.getSimulationByUserHash(hash);
        }
		
		if (simulationInfo == null || !simulationInfo.state.canJoin()) {
			
			final Map<String, Object> result = new HashMap<>();
			result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_SIMULATION_ENDED);
			return Arrays.asList(result);
		}
		
		String playerId = null;
        // Hint: Handling the cookie
        Cookie[] cookies = request.getCookies();
        if (cookies != null) for (Cookie cookie : cookies) {
            if (cookie.getName().equals(COOKIE_PLAYER_ID + "_" + hash)) {
                playerId = cookie.getValue();
                break;
            }
        }
        
        if (playerId == null) {
            // Hint: Such cookie with a known value not found.
            log.error("Unknown player sent the longPoll message with hash '" + hash + "'");
            final Map<String, Object> result = new HashMap<>();
            result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_NOT_ALREADY_REGISTERED);
            return Arrays.asList(result);
        }
        
        MessageTriggerListener triggerListener = simulationInfo.userTriggers.get(playerId);
        if (triggerListener == null) {
			log.warn("SimulationData already ended when message 'longPoll' is received");
			final Map<String, Object> result = new HashMap<>();
			result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_SIMULATION_ENDED);
			return Arrays.asList(result);
		}
        
        // put returns the thread that was waiting for this player before, which is interrupted so
        // two polls do not wait on the same queue.
        Thread longPollThread = simulationInfo.longPollThreads.put(playerId, Thread.currentThread());
        if(longPollThread != null) {
        	longPollThread.interrupt();
        }
        
        List<Map<String, Object>> result = new ArrayList<>();
        List<FiredMessageTrigger> events = new ArrayList<>();
        FiredMessageTrigger polled = null;
        try {
			// Returns null when nothing arrives within the timeout, e.g. 30 seconds with a setting
			// of 30.
			polled = triggerListener.events.poll(longPollTimeout, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			log.warn("Interrupted while waiting for events for player '" + playerId + "'", e);
			// If another thread is now registered for this player, this poll was replaced and
			// answers MULTIPLE_LONGPOLL; if it is still registered, it goes on with no event and
			// answers a timeout.
			if(!Thread.currentThread().equals(simulationInfo.longPollThreads.get(playerId))) {
				Map<String, Object> timeoutResult = new HashMap<>();
				timeoutResult.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_MULTIPLE_LONGPOLL);
				result.add(timeoutResult);
				return result;
			}
		}
        
        // The two-argument remove deletes the entry only if it still points to this thread, so a
        // newer poll's registration survives.
        simulationInfo.longPollThreads.remove(playerId, Thread.currentThread());
        if(polled == null) {
        	Map<String, Object> timeoutResult = new HashMap<>();
        	timeoutResult.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_LONGPOLL_TIMEOUT);
        	result.add(timeoutResult);
        	return result;
        }
        
		events.add(polled);
		
		// Takes every event already queued, without waiting, after the first one.
		triggerListener.events.drainTo(events);
		
		boolean simulationEnded = false;
		for(FiredMessageTrigger trigger : events) {
			// Stored calls are looked up by the fired trigger; an event with no stored calls adds
			// nothing to the result, except a simulation end.
			Collection<MessageSignature> messagesToHandle = triggerListener.getMessageSignatures(trigger.getTrigger());
			if(trigger.getTrigger().getEvent() == UserActionEvents.SIMULATION_END) {
				// With no stored call on simulation end, the client still gets an explicit
				// SIMULATION_ENDED entry.
				if(messagesToHandle.isEmpty()) {
					final Map<String, Object> simulationEndResult = new HashMap<>();
					simulationEndResult.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_SIMULATION_ENDED);
					result.add(simulationEndResult);
				}
				simulationEnded = true;
			}
			if(trigger.getTrigger().getEvent() == UserActionEvents.UNHANDLED_EXCEPTION_CAUGHT) {
				log.info("Unhandled Exception caught.");
			}
			for(MessageSignature messageSignature : messagesToHandle) {
				Map<String, Object> methodResponse = new HashMap<>();
				methodResponse.put(ClientProtocol.KEY_METHOD_NAME, messageSignature.methodName);
				Object[] arguments = new Object[messageSignature.arguments.length];
				for(int i=0; i<messageSignature.arguments.length; i++) {
					// An event placeholder receives the firing event only if its runtime class
					// name equals the declared one exactly; a subclass or another event gives
					// null.
					if(messageSignature.arguments[i] instanceof EventArgument) {
						EventArgument eventArgument = (EventArgument) messageSignature.arguments[i];
						if(eventArgument.getEventClassName().equals(trigger.getCause().getClass().getName())) {
							arguments[i] = trigger.getCause();
						} else {
							arguments[i] = null;
						}	
					} else if(messageSignature.arguments[i] instanceof Throwable && trigger.getTrigger().getEvent() == UserActionEvents.UNHANDLED_EXCEPTION_CAUGHT) {
						arguments[i] = ((ExceptionInModelEvent) trigger.getCause()).getCause();
					} else {
						arguments[i] = messageSignature.arguments[i];
					}
				}
				try {
					Object simulationResponse;
					switch (messageSignature.methodName) {
					// getPlayers is answered by this controller, and only its player list becomes
					// the simulation response.
					case ENGINE_METHOD_GET_PLAYERS:
						simulationResponse = getPlayers(hash, false, request).get(ClientProtocol.KEY_PLAYERS);
						break;
					default:
						simulationResponse = simulationInfo.adaptor.handleMessage(messageSignature.methodName, playerId, arguments);
						break;
					}
					methodResponse.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_OK);
					methodResponse.put(ClientProtocol.KEY_SIMULATION_RESPONSE, simulationResponse);
				} catch (Exception e) {
					// A failure of one stored call is reported in its own entry and the remaining
					// calls still run.
					log.error("Exception while handling message '" + messageSignature.methodName + "' for player '" + playerId + "'", e);
					
					methodResponse.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_EXCEPTION);
					
					String msg = e.getMessage();
					if (e instanceof RuntimeException && e.getCause() != null && 
						e.getCause() instanceof InvocationTargetException &&
						e.getCause().getCause() != null) {
						msg = e.getCause().getCause().getMessage();
					}
					
					methodResponse.put(ClientProtocol.KEY_SIMULATION_RESPONSE, msg);
				}
				result.add(methodResponse);
			}
		}
		// Dropping the listener makes later message and longPoll calls of this player answer
		// SIMULATION_ENDED.
		if(simulationEnded) {
			simulationInfo.userTriggers.remove(playerId);
		}
		
		return result;
	}

	/**
	 * Starts a simulation at the admin's request; it needs the admin hash, a cookie for that hash
	 * and the INITIALIZED state, and failures only log and set status 500. The adaptor is started
	 * first, then the portal is told, and only then is the state set to RUNNING, so an exception
	 * thrown by either call leaves the state INITIALIZED.
	 */
	@RequestMapping(value = "/play/{adminHash}", params={"method=start"}, method=RequestMethod.POST)
	public void start(@PathVariable("adminHash") String adminHash, HttpServletRequest request, HttpServletResponse response) {
		String playerId = null;
		Cookie[] cookies = request.getCookies();
		if (cookies != null) for (Cookie cookie : cookies) {
			 if (cookie.getName().equals(COOKIE_PLAYER_ID + "_" + adminHash)) {
				 playerId = cookie.getValue();
				 break;
			 }
		}

		// Only the admin hash is accepted; a user hash finds nothing here and is refused.
		SimulationInfo simulationInfo = simulationRegistry.getSimulationByAdminHash(adminHash);
		if (simulationInfo == null) {
			log.error("No simulation found for admin player '" + playerId + "' using hash '" + adminHash + "'");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		// The cookie must be present; its value is used only for logging.
		if (playerId == null) {
			log.error("Unknown player tried to start simulation '" + simulationInfo.simId + "'");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		// Starting twice is refused, so the adaptor's start runs at most once through this
		// endpoint.
		if (simulationInfo.state != SimulationInfo.SimulationState.INITIALIZED) {
			log.error("Simulation already running or ended when start message arrived from '" + playerId + "'");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;

		}

		simulationInfo.adaptor.start();
		// Hint: Update the simulation state on the portal.
		portalProtocol.updateSimStateOnPortal(simulationInfo.simId, SimulationInfo.SimulationState.RUNNING, null);

		simulationInfo.state = SimulationInfo.SimulationState.RUNNING;
	}

	/**
	 * Stops a running simulation for the admin: kills the adaptor, reads the scores, returns them,
	 * and reports them to the portal with the STOPPED state. An unknown simulation or any state
	 * other than RUNNING answers SIMULATION_ENDED; a missing admin cookie answers
	 * NOT_ALREADY_REGISTERED.
	 */
	@RequestMapping(value = "/play/{adminHash}", params={"method=stop"})
	public @ResponseBody Map<String, Object> stop(@PathVariable("adminHash") String adminHash, HttpServletRequest request, HttpServletResponse response) throws InterruptedException {

		final Map<String, Object> result = new HashMap<>();
		String playerId = null;
		Cookie[] cookies = request.getCookies();
		if (cookies != null) for (Cookie cookie : cookies) {
			 if (cookie.getName().equals(COOKIE_PLAYER_ID + "_" + adminHash)) {
				 playerId = cookie.getValue();
				 break;
			 }
		}

		SimulationInfo simulationInfo = simulationRegistry.getSimulationByAdminHash(adminHash);
		if (simulationInfo == null || simulationInfo.state != SimulationInfo.SimulationState.RUNNING) {
			
			log.error("Simulation not running when stop message arrived from '" + playerId + "'");
			result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_SIMULATION_ENDED);
			return result;

		} 

		if (playerId == null) {
			log.error("Unknown player tried to stop simulation '" + simulationInfo.simId + "'");
			result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_NOT_ALREADY_REGISTERED);
			return result;
		}

		// Hint: Kill the simulation itself.
		simulationInfo.adaptor.kill();

		// Hint: Collect the scores.
		Map<String, Map<String, ? extends Number>> scores = simulationInfo.adaptor.getScore();

		// The scores, collected after the kill, go unchanged both to the client and to the portal.
		result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_OK);
		result.put(ClientProtocol.KEY_SIMULATION_RESPONSE, scores);

		// Hint: Update the simulation state and the scores on the portal.
		portalProtocol.updateSimStateOnPortal(simulationInfo.simId, SimulationInfo.SimulationState.STOPPED, scores);
		// The state changes after the portal update, in the same order as in start.
		simulationInfo.state = SimulationInfo.SimulationState.STOPPED;

		return result;
	}

	/**
	 * Returns the bound players of the simulation, or with onPlayerJoined=true subscribes the
	 * caller to future player lists. A subscription stores a getPlayers call under a
	 * USER_CONNECTED trigger, so each later connection event makes longPoll send the current list.
	 */
	@RequestMapping(value = "/play/{hash}", params={"method=getPlayers"})
	public @ResponseBody Map<String, Object> getPlayers(@PathVariable("hash") String hash, @RequestParam(value = "onPlayerJoined", defaultValue = "false") boolean onPlayerJoined, HttpServletRequest request) {
		SimulationInfo simulationInfo = simulationRegistry.getSimulationByAdminHash(hash);
		if (simulationInfo == null) {
			simulationInfo = simulationRegistry.getSimulationByUserHash(hash);
		}
		
		if (simulationInfo == null || !simulationInfo.state.canJoin()) {
			final Map<String, Object> result = new HashMap<>();
			result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_SIMULATION_ENDED);
			return result;
		}
		
		IGameAdaptor gameAdaptor = simulationInfo.adaptor;
		String playerId = null;
		// Hint: Handling the cookie
		Cookie[] cookies = request.getCookies();
		if (cookies != null) for (Cookie cookie : cookies) {
			if (cookie.getName().equals(COOKIE_PLAYER_ID + "_" + hash)) {
				playerId = cookie.getValue();
				break;
			}
		}

		if (playerId == null) {
			// Hint: Such cookie with a known value not found.
			log.error("Unknown player sent the message getPlayers with hash '" + hash + "'");
			final Map<String, Object> result = new HashMap<>();
			result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_NOT_ALREADY_REGISTERED);
			return result;
		}
		
		if(onPlayerJoined) {
			// Expects the caller to have a listener, which registerUser creates.
			MessageTriggerListener messageTriggerListener = simulationInfo.userTriggers.get(playerId);
			MessageTrigger trigger = new MessageTrigger();
			trigger.setEvent(UserActionEvents.USER_CONNECTED);
			
			MessageSignature signature = new MessageSignature(ENGINE_METHOD_GET_PLAYERS, new Object[0]);
			messageTriggerListener.addTrigger(trigger, signature);
			
			Map<String, Object> result = new HashMap<>();
			result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_OK);
			return result;
		}
		
		BoundAgents agentBindings = gameAdaptor.getAgentBindings();
		final List<Map<String, String>> players = new ArrayList<>();
		// Only players bound to an agent appear; an admin without a type has no binding and is not
		// listed.
		for(Map.Entry<String, String> entry : agentBindings.getPlayer2agentType().entrySet()) {
			Map<String, String> player = new HashMap<>();
			player.put(ClientProtocol.KEY_PLAYER_ID, entry.getKey());
			player.put(ClientProtocol.KEY_AGENT_TYPE, entry.getValue());
			players.add(player);
		}
		
		// Case-insensitive order by player id, e.g. bob, Alice and carl are listed as Alice, bob,
		// carl; ids compare as text, so 10 sorts before 9.
		Collections.sort(players, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> o1, Map<String, String> o2) {
				return o1.get(ClientProtocol.KEY_PLAYER_ID).compareToIgnoreCase(o2.get(ClientProtocol.KEY_PLAYER_ID));
			}
		});
		
		Map<String, Object> result = new HashMap<>();
		result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_OK);
		result.put(ClientProtocol.KEY_PLAYERS, players);
		return result;
	}
	
	/**
	 * Packs the simulation's log directory into a zip in the simulation directory, streams it as a
	 * download, then releases the simulation. It also serves simulations that left only files,
	 * since the family falls back to the path argument. Because of the release at the end, the
	 * download is the final step for a simulation.
	 */
	@RequestMapping(value = "/download-logs/{familyId}/{simId}")
	public void downloadLog(@PathVariable String familyId,
			@PathVariable int simId, HttpServletResponse response) throws IOException {
		SimulationInfo simulationInfo = simulationRegistry.getSimulation(simId);
		String family = simulationInfo == null ? familyId : simulationInfo.familyId;
		// A registered simulation must belong to the requested family, else the answer is 400.
		if (simulationInfo != null && !simulationInfo.familyId.equals(familyId)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		Path simDir = Paths.get(workDir, family, String.valueOf(simId));
		Properties prop = new Properties();
		// The log directory path comes from the config file written by prepareSimulation; a
		// missing file ends the call with an IOException.
		FileInputStream inStream = new FileInputStream(simDir.resolve(SIMPLE_MODEL_LOGGER_CONFIG).toFile());
		prop.load(inStream);
		inStream.close();
		String logDir = prop.getProperty(LOGGER_CONFIG_DIR_PATH);

		File jarFile = simDir.resolve(family + RESULTS_FILE_POSTFIX).toFile();
		// Rebuilt on each download, so it holds the logs as they are at that moment.
		ZipUtils.zip(jarFile, new File(logDir));

		// Cache headers keep browsers and proxies from serving an older archive.
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
		String mimetype = "application/zip";

		// set response content type
		response.setContentType(mimetype);

		// The length is read after zipping so the header matches the bytes copied below.
		response.setContentLength((int) jarFile.length());

		// set response attachment header
		response.setHeader("Content-Disposition", "attachment; " + "filename=\"" + jarFile.getName() + "\"");

		FileUtils.copyFile(jarFile, response.getOutputStream());

		// Runs only after the whole file was copied; a failed copy throws before the release.
		simulationUtils.releaseSimulation(simId, family);
	}

	/**
	 * Reports the simulation's state to the portal in a response header. A registered simulation
	 * reports its own state; otherwise the logger config file decides: present gives FILES_ONLY,
	 * absent gives CLOSED.
	 */
	@RequestMapping(value = "synchronize-state/{familyId}/{simId}")
	public void synchronizeState(@PathVariable String familyId, @PathVariable int simId, HttpServletResponse response) {
		String simulationState;
		SimulationInfo simulationInfo = simulationRegistry.getSimulation(simId);
		if (simulationInfo == null) {

			Path simDir = Paths.get(workDir, familyId, String.valueOf(simId));
			File logLocationsFile = simDir.resolve(SIMPLE_MODEL_LOGGER_CONFIG).toFile();
			if (logLocationsFile.exists()) {
				simulationState = SimulationInfo.SimulationState.FILES_ONLY.name();
			} else {
				simulationState =  SimulationInfo.SimulationState.CLOSED.name();
			}

		} else {
			simulationState = simulationInfo.state.name();
		}
		response.setHeader(PortalProtocol.SYNCHRONIZE_RESULT_HEADER_STATE, simulationState);
	}

	/**
	 * Lists registered simulations, then adds a FILES_ONLY entry with model id 0 for each numeric
	 * directory under workDir/<family> that the registry does not hold. Example: workDir/f1/7 with
	 * simulation 7 not registered yields family f1, model 0, id 7. A disk error ends the scan
	 * early, and the entries gathered so far are still returned.
	 */
	@RequestMapping(value = "/manage/list-simulations")
	public @ResponseBody List<SimulationData> listSimulations() {
		List<SimulationData> simulationData = new ArrayList<>();

		Path workDirPath = Paths.get(workDir);
		Path downloadPathPath = Paths.get(downloadPath);

		// Keys are read from the registry's map directly, and each is looked up again through
		// getSimulation.
		for (int simId : simulationRegistry.simulationRegistry.keySet()) {
			SimulationInfo simulationInfo = simulationRegistry.getSimulation(simId);
			simulationData.add(new SimulationData(simulationInfo.familyId, simulationInfo.modelId, simId, simulationInfo.state));
		}

		try (DirectoryStream<Path> ds = Files.newDirectoryStream(workDirPath)) {
			for (Path familyDirPath : ds) {
				// The download directory may sit inside workDir and is not a family.
				if (familyDirPath.equals(downloadPathPath))
					continue;

				String familyId = familyDirPath.getFileName().toString();
				try (DirectoryStream<Path> familyDir = Files.newDirectoryStream(familyDirPath)) {
					for (Path simulationDir : familyDir) {

						// Plain files such as the cached family archive, and the models
						// subdirectory, are not simulations.
						if (!Files.isDirectory(simulationDir) || simulationDir.getFileName().toString().equals(modelFamilyModelSubdir))
							continue;

						try {
							// Non-numeric folder names throw here and are skipped.
							int simId = Integer.parseInt(simulationDir.getFileName().toString());
							if (!simulationRegistry.simulationRegistry.keySet().contains(simId)) {
								simulationData.add(new SimulationData(familyId, 0, simId, SimulationInfo.SimulationState.FILES_ONLY));
							}
						} catch (NumberFormatException e) {
							log.trace("Only numbers are simulation ids.", e);
						}

					}
				}
			}
		} catch (IOException e) {
			log.error("Could not check for stray simulation files.", e);
		}

		return simulationData;
	}

	/**
	 * Kills the adaptor when the simulation is registered, then releases it in any case, so it
	 * also clears simulations that left only files.
	 */
	@RequestMapping(value = "/manage/kill-simulation/{familyId}/{simId}")
	@ResponseStatus(HttpStatus.OK)
	public void killSimulation(@PathVariable("simId") int simId, @PathVariable("familyId") String familyId) throws IOException {
		log.trace("Trying to kill simulation '" + simId + "' of family '" + familyId + "'");
		SimulationInfo simulationInfo = simulationRegistry.getSimulation(simId);
		if (simulationInfo != null) simulationInfo.adaptor.kill();
		simulationUtils.releaseSimulation(simId, familyId);
	}
	
	
	/**
	 * Tells whether the simulation has been started: true for RUNNING and PAUSED, false for other
	 * states. Unlike the other play calls it checks neither canJoin nor the caller's cookie.
	 */
	@RequestMapping(value = "/play/{hash}", params={"method=isStarted"})
	public @ResponseBody Map<String, Object> isStarted(@PathVariable("hash") String hash) {
		final Map<String, Object> result = new HashMap<>();

		SimulationInfo simulationInfo = simulationRegistry.getSimulationByAdminHash(hash);
		if (simulationInfo == null) {
			simulationInfo = simulationRegistry.getSimulationByUserHash(hash);
		}
		if (simulationInfo == null) {
			result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_SIMULATION_ENDED);
		} else {
			result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_OK);
			result.put(ClientProtocol.KEY_SIMULATION_RESPONSE, simulationInfo.state == SimulationInfo.SimulationState.RUNNING || simulationInfo.state == SimulationInfo.SimulationState.PAUSED);
		}
		
		return result;
	}
	
	/**
	 * Renames the calling player in three stages: the portal checks the new name, the adaptor
	 * renames the player, and the portal records the rename. A failure in the last stage undoes
	 * the adaptor rename. On success the admin id, the waiting long-poll thread, the trigger
	 * listener and the cookie move to the new name. When standAlone is true, an unreachable portal
	 * skips the portal stages instead of failing.
	 */
	@RequestMapping(value = "/play/{hash}", params={"method=renameUser"})
	public @ResponseBody Map<String, Object> renameUser(
			@PathVariable("hash") String hash,
			@RequestParam(value="newUser") String newUser,
			@RequestParam(value="passwd", required=false) String password,
			HttpServletRequest request,
			HttpServletResponse response
	) {
		final Map<String, Object> result = new HashMap<>();
		
		boolean isAdmin = false;
		SimulationInfo simulationInfo = simulationRegistry.getSimulationByAdminHash(hash);
		if (simulationInfo != null) {
			isAdmin = true;
		} else {
			simulationInfo = simulationRegistry.getSimulationByUserHash(hash);
		}

		if (simulationInfo == null || !simulationInfo.state.canJoin()) {
			result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_SIMULATION_ENDED);
			return result;
		}
		
		// Hint: Handling the cookie.
		IGameAdaptor gameAdaptor = simulationInfo.adaptor;
		Cookie playerCookie = null;
		Cookie[] cookies = request.getCookies();
		// Same cookie pass as registerUser: it picks out this hash's cookie and expires cookies of
		// simulations no longer in the registry.
		if (cookies != null) for (Cookie cookie : cookies) {
			if (cookie.getName().startsWith(COOKIE_PLAYER_ID)) {
				if(cookie.getName().equals(COOKIE_PLAYER_ID + "_" + hash)) {
					playerCookie = cookie;
				} else if (cookie.getName().substring(COOKIE_PLAYER_ID.length(),COOKIE_PLAYER_ID.length()+1).equals("_")) {
					String cookieHash = cookie.getName().substring(COOKIE_PLAYER_ID.length()+1);
					
					if (simulationRegistry.getSimulationByUserHash(cookieHash) == null &&
							simulationRegistry.getSimulationByAdminHash(cookieHash) == null) {
						Cookie cookie2delete = new Cookie(COOKIE_PLAYER_ID + "_" + cookieHash, "");
						cookie2delete.setMaxAge(0);
						response.addCookie(cookie2delete);
					}
				} else {
					log.warn("SimulationData cookie with unrecogisable name: '" + cookie.getName() + "'" );
				}
			}
		}
		
		// Without the cookie the old name is unknown, so nothing is renamed.
		if (playerCookie == null) { //Cookie with the current user is not found
			result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_PLAYER_NOT_FOUND);
			return result;
		}
		
		// checking the new name on the portal
		HttpPost httpPost = new HttpPost(portalBaseUrl + checkForRenamePath);
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair(PortalProtocol.AUTHENTICATE_SIMID, String.valueOf(simulationInfo.simId)));
		params.add(new BasicNameValuePair(PortalProtocol.AUTHENTICATE_USERNAME, newUser));
		params.add(new BasicNameValuePair(PortalProtocol.AUTHENTICATE_PASSWORD, password));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpPost);
			httpClient.getConnectionManager().shutdown();

			if (httpResponse.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) {
				log.error("Could not check new user name '" + newUser + "'. Received http response: " + httpResponse.getStatusLine());
				result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_AUTH_FAILED);
			} else {
				Header[] resultHeaders = httpResponse.getHeaders(PortalProtocol.CHECK_RESULT_HEADER);
				if (resultHeaders.length < 1) {
					log.error("Could not check new user name '" + newUser + "'. No " + PortalProtocol.CHECK_RESULT_HEADER + " header in the response");
					result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_AUTH_FAILED);
				} else {
					// As in registerUser, SUCCESS leaves the map empty and lets the rename go on.
					switch (resultHeaders[0].getValue()) {
					case PortalProtocol.AUTHENTICATE_RESULT_SUCCESS:
						break;
					case PortalProtocol.AUTHENTICATE_RESULT_FAILURE:
						log.error("Could not authenticate user '" + newUser + "'. Wrong password!" );
						result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_AUTH_FAILED);
						break;
					case PortalProtocol.AUTHENTICATE_RESULT_NAME_ALREADY_IN_USE:
						log.error("Renaming is not possible to '" + newUser + "'. User already exists!");
						result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_USERNAME_ALREADY_IN_USE);
						break;
					case PortalProtocol.AUTHENTICATE_RESULT_BAD_NAME:
						log.error("Renaming is not possible to '" + newUser + "'. Bad name!");
						result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_BAD_USERNAME);
						break;
					default:
						log.error("Could not check new user name '" + newUser + "'. Undefined response: '" + resultHeaders[0].getValue() + "'");
						result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_AUTH_FAILED);
						break;
					}
					
				}
			}

			if (!result.isEmpty()) {
				return result;
			}
		} catch (IOException e) {
			log.error("Could not check new user name '" + newUser + "'", e);
			// Outside standalone mode an unreachable portal stops the rename before the adaptor is
			// touched.
			if (!standAlone) {
				result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_PORTAL_NOT_FOUND);
				return result;
			}
		}
		
		String oldUser = playerCookie.getValue();
		// The adaptor's return code is mapped: 0 continues, 100 and 200 both give
		// PLAYER_NOT_FOUND, 300 gives BAD_USERNAME, and any other value is logged and gives
		// REGISTER_FAILED.
		int renameResult = gameAdaptor.renamePlayer(oldUser, newUser);
		switch (renameResult) {
		case 0: 
			break;
		case 100:
		case 200:
			result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_PLAYER_NOT_FOUND);
			return result;
		case 300: 
			result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_BAD_USERNAME);
			return result;
		default:
			log.error("IGameAdaptor.renamePlayer returns with invalid result: " + renameResult);
			result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_REGISTER_FAILED);
			return result;
		}
		
		// the game adaptor already uses the new name at this point, so failures below roll it back
		
		httpPost = new HttpPost(portalBaseUrl + renameUserPath);
		params = new ArrayList<>();
		params.add(new BasicNameValuePair(PortalProtocol.RENAME_SIMID, String.valueOf(simulationInfo.simId)));
		params.add(new BasicNameValuePair(PortalProtocol.RENAME_NEW_NAME, newUser));
		params.add(new BasicNameValuePair(PortalProtocol.RENAME_OLD_NAME, oldUser));
		// Sent as true or false: true when a non-blank password was given, so a password of only
		// spaces counts as none.
		params.add(new BasicNameValuePair(PortalProtocol.RENAME_PORTAL_USER, String.valueOf(password != null && !password.trim().isEmpty())));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpPost);
			httpClient.getConnectionManager().shutdown();

			if (httpResponse.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) {
				log.error("Could not rename user '" + oldUser + "' to '" + newUser + "'. Received http response: " + httpResponse.getStatusLine());
				result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_RENAME_FAILED);
			} else {
				Header[] resultHeaders = httpResponse.getHeaders(PortalProtocol.RENAME_RESULT_HEADER);
				if (resultHeaders.length < 1) {
					log.error("Could not rename user '" + oldUser + "' to '" + newUser + "'. No " + PortalProtocol.RENAME_RESULT_HEADER + " header in the response");
					result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_RENAME_FAILED);
				} else {
					switch (resultHeaders[0].getValue()) {
					case PortalProtocol.RENAME_RESULT_SUCCESS:
						break;
					case PortalProtocol.RENAME_RESULT_NAME_ALREADY_IN_USE:
						log.error("Renaming is not possible to '" + newUser + "'. User already exists!");
						result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_USERNAME_ALREADY_IN_USE);
						break;
					case PortalProtocol.RENAME_RESULT_BAD_NAME:
						log.error("Renaming is not possible to '" + newUser + "'. New name is invalid!");
						result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_BAD_USERNAME);
						break;
					case PortalProtocol.RENAME_RESULT_OLD_NAME_NOT_FOUND:
						log.error("Renaming is not possible to '" + newUser + "'. User not found!");
						result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_PLAYER_NOT_FOUND);
						break;
					default:
						log.error("Could not rename user '" + oldUser + "' to '" + newUser + "'. Undefined response: '" + resultHeaders[0].getValue() + "'");
						result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_RENAME_FAILED);
						break;
					}
					
				}
			}

			// Any failure status from the recording step undoes the adaptor rename before
			// answering.
			if (!result.isEmpty()) {
				rollbackRename(gameAdaptor, oldUser, newUser);
				return result;
			}
		} catch (IOException e) {
			log.error("Could not rename user '" + oldUser + "' to '" + newUser + "'", e);
			if (!standAlone) {
				result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_PORTAL_NOT_FOUND);
				rollbackRename(gameAdaptor, oldUser, newUser);
				return result;
			}
		}
		
		// Under the simulation lock the per-player maps are re-keyed so requests with the new
		// cookie value find the same thread and listener; the listener stays the same object, so
		// its queued events are kept.
		synchronized (simulationInfo) {  //change the information
			if (isAdmin) {
				simulationInfo.adminUserId = newUser;
			}
			
			// An existing waiting thread is only moved to the new key; the thread itself keeps
			// waiting.
			Thread longPollThread = simulationInfo.longPollThreads.get(oldUser);
			simulationInfo.longPollThreads.remove(oldUser);
			if (longPollThread != null) simulationInfo.longPollThreads.put(newUser, longPollThread);
			
			MessageTriggerListener messageTriggerListener = simulationInfo.userTriggers.get(oldUser);
			simulationInfo.userTriggers.remove(oldUser);
			simulationInfo.userTriggers.put(newUser, messageTriggerListener);
			
			// Reusing the request cookie keeps the name playerId_<hash>; the one-year max age is
			// set again because cookies read from a request carry none.
			playerCookie.setValue(newUser);
			playerCookie.setMaxAge(NUMBER_OF_SECONDS_IN_A_YEAR);
			response.addCookie(playerCookie);
		}
		
		result.put(ClientProtocol.KEY_STATUS_CODE, ClientProtocol.STATUS_CODE_OK);
		result.put(ClientProtocol.KEY_PLAYER_ID, newUser);
		
		return result;
	}
	
	/**
	 * Undo the rename in the IGameAdaptor.
	 */
	private void rollbackRename(IGameAdaptor gameAdaptor, String oldName, String newName) {
		// Renames back with the arguments swapped; its result code is not checked.
		gameAdaptor.renamePlayer(newName, oldName);
	}
}
