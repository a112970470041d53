/*
 * Stand-in for the product's web API server (not available here): a small HTTP server on the
 * JDK's com.sun.net.httpserver that answers every call the app makes, working on the data it
 * holds. It starts from stubs/server/data.json, keeps what the app saves in memory, and serves
 * the app zip and the content zips, zipped on request from the folders under stubs/server/app
 * and stubs/server/content; a district's local server (the web API's address, as a blank
 * LocalServerAddress gives) serves the same content under webapi/. POST replies are gzipped, as
 * ILITHttpConnection reads them.
 * The teacher's side is the call POST /webapi/teacher/SetClassStatus. Essay, summary and
 * paragraph scoring are plain stand-ins computed from the text sent.
 *
 * Start: java -cp <classes and android-all> server.StubServer [port]  (README)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {

	private final File root;
	public final JSONObject data; // the data it started with, which the content team may change
	private HttpServer http;
	private String base;

	// What the app saves, keyed as the comment on each says.
	private final List<String> tokens = new ArrayList<String>();
	private final Map<String, JSONObject> attempts = new LinkedHashMap<String, JSONObject>(); // IAID
	private final Map<String, JSONObject> notes = new LinkedHashMap<String, JSONObject>(); // NoteID
	private final Map<String, JSONObject> progress = new LinkedHashMap<String, JSONObject>(); // class|user|item
	private final Map<String, String> currentBook = new HashMap<String, String>(); // class|user
	private final Map<String, List<String>> reserved = new HashMap<String, List<String>>(); // class|user
	private final Map<String, JSONObject> reviews = new LinkedHashMap<String, JSONObject>(); // user|item
	private final Map<String, JSONObject> inventories = new HashMap<String, JSONObject>(); // user|term
	private final Map<String, String> userSettings = new HashMap<String, String>(); // user
	private final Map<String, JSONObject> classStatus = new HashMap<String, JSONObject>(); // class
	private final Map<String, List<JSONObject>> buzzes = new HashMap<String, List<JSONObject>>(); // class
	public final List<JSONObject> surveyAnswers = new ArrayList<JSONObject>();
	public final List<JSONObject> logs = new ArrayList<JSONObject>();
	public final Map<String, byte[]> audio = new LinkedHashMap<String, byte[]>(); // file name
	public final List<JSONObject> oralFluency = new ArrayList<JSONObject>();
	public final List<String> served = java.util.Collections.synchronizedList(new ArrayList<String>()); // content paths asked for
	private int noteCounter;
	private int reservationCounter;
	private int revisionCounter;

	public StubServer(File root) throws IOException, JSONException {
		this.root = root;
		this.data = new JSONObject(new String(Files.readAllBytes(new File(root, "data.json").toPath()), StandardCharsets.UTF_8));
	}

	/** Starts on 127.0.0.1 at the given port (0: a free one) and returns the web API's base URL. */
	public String start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		return base + "webapi/";
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer(new File("stubs/server"));
		System.out.println("Server stand-in: " + server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8765));
	}

	// ---------------------------------------------------------------------------------------
	// Transport

	private void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		if (path.startsWith("/webapi/ListOfAvailableCacheForProductGrades/")) {
			String[] parts = path.split("/"); // "", webapi, the call, product code, district ID
			send(ex, localCache(parts[3], parts[4]).toString().getBytes(StandardCharsets.UTF_8), false);
		} else if (path.startsWith("/webapi/") && method.equals("GET") && content(ex, path.substring("/webapi/".length()), path)) {
			// the local server's copy of the content, at the web API's address (a blank LocalServerAddress)
		} else if (path.startsWith("/webapi/") && method.equals("POST")) {
			String name = path.substring("/webapi/".length());
			byte[] body = ex.getRequestBody().readAllBytes();
			JSONObject reply;
			if (name.equals("UploadAudioFile")) {
				String file = ex.getRequestHeaders().getFirst("Content-Location");
				synchronized (this) {
					audio.put(file, body);
				}
				reply = ok(new JSONObject().put("FileName", file).put("FileSize", body.length));
			} else {
				reply = call(name, new JSONObject(new String(body, StandardCharsets.UTF_8)));
			}
			if (reply == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			send(ex, reply.toString().getBytes(StandardCharsets.UTF_8), true);
		} else if (path.equals("/webapi/")) {
			// the app's reachability probe
			send(ex, "OK".getBytes(StandardCharsets.UTF_8), false);
		} else if (path.equals("/files/App.zip")) {
			send(ex, zip(new File(root, "app")), false);
		} else if (!path.startsWith("/content/") || !content(ex, path.substring("/content/".length()), path)) {
			ex.sendResponseHeaders(404, -1);
		}
	}

	/**
	 * Serves a content file, or a content zip made from the folder of its name, under
	 * stubs/server/content and notes the path it was asked for; false when there is none.
	 */
	private boolean content(HttpExchange ex, String relative, String path) throws IOException {
		File content = new File(root, "content");
		File file = new File(content, relative);
		File folder = new File(content, relative.replaceAll("\\.zip$", ""));
		if (!file.getCanonicalPath().startsWith(content.getCanonicalPath())) return false;
		if (file.isFile()) {
			send(ex, Files.readAllBytes(file.toPath()), false);
		} else if (relative.endsWith(".zip") && folder.isDirectory()) {
			send(ex, zip(folder), false);
		} else {
			return false;
		}
		served.add(path);
		return true;
	}

	private static void send(HttpExchange ex, byte[] body, boolean gzip) throws IOException {
		if (gzip) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			GZIPOutputStream out = new GZIPOutputStream(bytes);
			out.write(body);
			out.close();
			body = bytes.toByteArray();
			ex.getResponseHeaders().add("Content-Encoding", "gzip");
		}
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Zips a folder's files under their paths, with no entries for the folders, as zip tools often do. */
	private static byte[] zip(File folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		addToZip(out, folder, "");
		out.close();
		return bytes.toByteArray();
	}

	private static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
		File[] children = dir.listFiles();
		Arrays.sort(children);
		for (File child : children) {
			if (child.isDirectory()) {
				addToZip(out, child, prefix + child.getName() + "/");
			} else {
				out.putNextEntry(new ZipEntry(prefix + child.getName()));
				out.write(Files.readAllBytes(child.toPath()));
				out.closeEntry();
			}
		}
	}

	private static JSONObject ok(Object content) throws JSONException {
		return new JSONObject().put("Status", 200).put("Error", JSONObject.NULL).put("Content", content == null ? JSONObject.NULL : content);
	}

	private static JSONObject error(int status, String code, String description) throws JSONException {
		return new JSONObject().put("Status", status).put("Content", JSONObject.NULL).put("Error",
				new JSONObject().put("ErrorCode", code).put("ErrorTechDescription", description).put("ErrorUserDescription", description));
	}

	// ---------------------------------------------------------------------------------------
	// The web API

	private synchronized JSONObject call(String name, JSONObject req) throws Exception {
		if (name.equals("GetServiceTokenID")) {
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			return ok(new JSONObject().put("TokenID", token).put("ExpiryDate", stamp(System.currentTimeMillis() + 86400000L)));
		}
		if (name.equals("teacher/SetClassStatus")) {
			return setClassStatus(req);
		}
		// scoring requests carry the token in their Prologue
		JSONObject prologue = req.optJSONObject("Prologue");
		if (!tokens.contains(prologue != null ? prologue.optString("TokenID") : req.optString("TokenID"))) {
			return error(401, "U1065", "Your session has expired. Please log in again.");
		}
		String user = req.optString("CallerUserID");
		if (user.isEmpty()) user = req.optString("StudentID");
		String cls = req.optString("CallerClassID");
		switch (name) {
		case "GetDistrictList":
			return ok(data.getJSONArray("districts"));
		case "ValidateLoginForStudent":
			return login(findStudent("UserName", req.optString("UserName"), req.optString("Password")));
		case "ValidateLoginForStudentSAML":
			return login(findStudent("RumbaTicketID", req.optString("RumbaTicketID"), null));
		case "GetClassList": {
			JSONArray list = new JSONArray();
			JSONObject student = studentById(user);
			JSONArray ids = student == null ? new JSONArray() : student.getJSONArray("Classes");
			for (int i = 0; i < ids.length(); i++) list.put(classInfo(ids.getString(i)));
			return ok(list);
		}
		case "GetGradeInfoInDetail":
			return gradeInfo(req.optString("ProductGradeID"));
		case "GetTOCItems": {
			JSONArray toc = new JSONArray();
			for (JSONObject item : gradeItems(req.optString("ProductGradeID")))
				toc.put(new JSONObject().put("CMSItemID", item.getString("itemID")).put("ItemID", serverId(item.getString("itemID"))));
			return ok(toc);
		}
		case "GetClassStatus":
			return ok(status(cls));
		case "GetClassSettings":
			return ok(clazz(cls).optJSONObject("ClassSettings"));
		case "GetCurrentWeekForClass":
			return ok(new JSONObject().put("CurrentWeek", clazz(cls).optString("CurrentLessonWeek")).put("CurrentUnit", clazz(cls).optString("CurrentLessonUnit")));
		case "GetProjectionData": {
			String actionData = status(cls).getString("CurrentActionData");
			return ok(actionData.equals("null") ? null : new JSONObject(actionData));
		}
		case "GetScribbleData": {
			JSONArray list = new JSONArray();
			JSONObject scribbles = data.optJSONObject("scribbles");
			for (String id : req.optString("ScribbleIDsCSV").split(","))
				if (scribbles != null && scribbles.has(id.trim())) list.put(new JSONObject().put("ScribbleID", id.trim()).put("ScribbleData", scribbles.get(id.trim())));
			return ok(list);
		}
		case "GetBuzzCmtDetails": {
			JSONArray list = new JSONArray();
			List<JSONObject> given = buzzes.get(cls);
			if (given != null) for (JSONObject b : given) list.put(b);
			return ok(list);
		}
		case "GetUserLevel": {
			JSONObject student = studentById(user);
			return ok(new JSONObject().put("UserLevel", student == null ? "" : student.optString("Level")));
		}
		case "GetUserSettings":
			return ok(userSettings.containsKey(user) ? userSettings.get(user) : "");
		case "SaveUserSettings":
			userSettings.put(user, req.optString("PersonalSettings"));
			return ok("Success");
		case "SetBulkLog": {
			JSONArray entries = new JSONArray(req.optString("LogDetails", "[]"));
			for (int i = 0; i < entries.length(); i++) logs.add(entries.getJSONObject(i));
			return ok("Success");
		}
		case "Logout":
			return ok("Success");
		case "SetSurvey":
			surveyAnswers.add(new JSONObject().put("ClassID", cls).put("UserID", user).put("QuestionID", req.optString("QuestionID"))
					.put("ActionType", req.optString("ActionType")).put("UserResponseItemNo", req.optString("UserResponseItemNo")));
			return ok("Success");
		// notebook
		case "SaveNote": {
			String id = req.optString("NoteID");
			if (id.isEmpty() || !notes.containsKey(id)) id = "N" + (++noteCounter);
			JSONObject note = new JSONObject().put("NoteID", id).put("UserID", user).put("ClassID", cls);
			for (String key : new String[] {"NoteType", "NoteTitle", "NoteText", "NoteRefID", "RefUnitNumber", "RefOtherData", "ShortNoteText"})
				note.put(key, req.optString(key));
			note.put("LastModifiedDate", stamp(System.currentTimeMillis()));
			notes.put(id, note);
			return ok(new JSONObject().put("NoteID", id));
		}
		case "GetNotelist": {
			JSONArray list = new JSONArray();
			for (JSONObject note : notes.values()) {
				if (!note.getString("UserID").equals(user) || !note.getString("ClassID").equals(cls)) continue;
				if (!req.optString("NoteType").isEmpty() && !req.optString("NoteType").equalsIgnoreCase(note.getString("NoteType"))) continue;
				if (!req.optString("NoteRefID").isEmpty() && !req.optString("NoteRefID").equals(note.getString("NoteRefID"))) continue;
				list.put(note);
			}
			return ok(list);
		}
		case "GetNoteInfo": {
			JSONObject note = notes.get(req.optString("NoteID"));
			return note == null || !note.getString("UserID").equals(user) ? error(404, "U1019", "Record Not Found") : ok(note);
		}
		case "DeleteNote": {
			JSONObject note = notes.get(req.optString("NoteID"));
			if (note == null || !note.getString("UserID").equals(user)) return error(404, "U1019", "Record Not Found");
			notes.remove(req.optString("NoteID"));
			return ok("Success");
		}
		// assignments
		case "CheckAssignAutoScoreGradeableItems":
			ensureAttempts(cls, user);
			return ok("Success");
		case "GetGradebookForStudent": {
			ensureAttempts(cls, user);
			JSONArray book = new JSONArray();
			long since = "Delta".equalsIgnoreCase(req.optString("DataRangeType")) ? parseLong(req.optString("MaxAttemptRevisionID")) : -1;
			for (JSONObject a : attemptsOf(cls, user))
				if (a.getLong("ARID") > since)
					book.put(new JSONObject().put("IAID", a.get("IAID")).put("ARID", a.get("ARID")).put("AIID", a.get("AIID"))
							.put("ICS", a.get("ICS")).put("SystemScore", a.get("SystemScore")).put("FinalScore", a.get("FinalScore")));
			return ok(new JSONObject().put("MaxRevisionNumber", maxRevision(cls, user)).put("GradeBookData", book));
		}
		case "GetGradebookAttemptDataForStudApp": {
			JSONArray list = new JSONArray();
			List<String> wanted = Arrays.asList(req.optString("Item_Attempt_IDs").split(","));
			for (JSONObject a : attemptsOf(cls, user))
				if (req.optString("Item_Attempt_IDs").trim().isEmpty() || wanted.contains(a.getString("IAID"))) list.put(a);
			return ok(list);
		}
		case "GetAttemptDataForGradeableItem": {
			JSONObject a = attempts.get(req.optString("IAID"));
			if (a == null || !a.getString("SID").equals(user)) return error(404, "U1019", "Record Not Found");
			return ok(new JSONArray().put(new JSONObject().put("StudentAttemptData", a.get("StudentAttemptData")).put("SystemScore", a.get("SystemScore"))
					.put("Comment", a.get("Comment")).put("StudentAttemptSummary", a.get("StudentAttemptSummary")).put("ItemAttemptID", a.get("IAID"))
					.put("PKTOralFluencyScore", a.get("PKTOralFluencyScore")).put("CompletionStatus", a.get("ICS"))));
		}
		case "SaveAttemptDataForGradeableItem": {
			JSONObject a = attempts.get(req.optString("IAID"));
			if (a == null || !a.getString("SID").equals(user)) return error(404, "U1019", "Record Not Found");
			for (String key : new String[] {"StudentAttemptData", "StudentAttemptSummary", "SystemScore", "FinalScore", "IsStudentScored", "OralFluencyData", "MaxScore"})
				if (req.has(key)) a.put(key, req.get(key));
			String done = req.optString("ItemCompleted");
			a.put("ICS", done.equals("1") || done.equalsIgnoreCase("true") ? "completed" : "in progress");
			a.put("ARID", ++revisionCounter);
			return ok("Success");
		}
		// library
		case "SaveLibraryProgress": {
			JSONObject p = new JSONObject().put("ItemID", req.optString("ItemID")).put("StudentID", user).put("ClassID", cls)
					.put("ProgressDataSummary", req.optString("ProgressDataSummary")).put("ProgressDataDetails", req.optString("ProgressDataDetails"))
					.put("TotalNumberOfWordsRead", (int) parseLong(req.optString("TotalNumberOfWordsRead")))
					.put("TotalNumberOfSecondsSpent", (int) parseLong(req.optString("TotalNumberOfSecondsSpent")))
					.put("TotalNumberOfPagesRead", 0).put("BookLexileLevel", req.optString("BookLexileLevel"));
			progress.put(cls + "|" + user + "|" + req.optString("ItemID"), p);
			return ok("Success");
		}
		case "GetLibraryProgress": {
			JSONObject p = progress.get(cls + "|" + user + "|" + req.optString("ItemID"));
			return ok(p == null ? new JSONArray() : new JSONArray().put(p));
		}
		case "GetLibraryProgressForClass": {
			JSONArray list = new JSONArray();
			for (JSONObject p : progress.values())
				if (p.getString("ClassID").equals(cls) && (req.optString("ItemID").isEmpty() || req.optString("ItemID").equals(p.getString("ItemID")))) list.put(p);
			return ok(list);
		}
		case "GetLibraryProgressSummary": {
			JSONArray read = new JSONArray(), completed = new JSONArray();
			for (JSONObject p : progressOf(cls, user)) {
				read.put(p.getString("ItemID"));
				String summary = p.getString("ProgressDataSummary");
				if (summary.startsWith("{") && "true".equalsIgnoreCase(new JSONObject(summary).optString("bookCompleted")))
					completed.put(p.getString("ItemID"));
			}
			return ok(new JSONObject().put("BookItemIDs", read).put("BookCompletedItemIDs", completed));
		}
		case "GetIWTTotalWordCount": {
			int words = 0;
			for (JSONObject p : progressOf(cls, user)) words += p.getInt("TotalNumberOfWordsRead");
			return ok(new JSONObject().put("TotalWordCount", words));
		}
		case "GetCurrentBookForStudent": {
			String mine = currentBook.get(cls + "|" + user);
			return ok(new JSONObject().put("Ratabook_ItemID", clazz(cls).optString("CurrentRATABookID"))
					.put("mycurrent_book_item_Id", mine == null ? "" : mine));
		}
		case "SetCurrentBookForStudent":
			currentBook.put(cls + "|" + user, req.optString("ItemID"));
			return ok("Success");
		case "ReserveOrUnreserveBook": {
			List<String> list = reserved.computeIfAbsent(cls + "|" + user, k -> new ArrayList<String>());
			list.remove(req.optString("ItemID"));
			if (!req.optString("Action").toLowerCase().startsWith("un")) list.add(req.optString("ItemID"));
			return ok("Success");
		}
		case "GetListOfReservedBooks":
			return ok(new JSONArray(reserved.getOrDefault(cls + "|" + user, new ArrayList<String>())));
		case "SaveBookReviewFeedback":
			reviews.put(user + "|" + req.optString("ItemID"), new JSONObject().put("ItemID", req.optString("ItemID")).put("StudentID", user)
					.put("Rating", req.optString("Rating")).put("Comments", req.optString("Comments")).put("CSVFeedbackTags", req.optString("CSVFeebackTags")));
			return ok("Success");
		case "GetBookReviewFeedback": {
			JSONArray list = new JSONArray();
			for (String id : req.optString("ItemIDs").split(","))
				if (reviews.containsKey(user + "|" + id.trim())) list.put(reviews.get(user + "|" + id.trim()));
			return ok(list);
		}
		case "GetUserFeedbackforAllBooks": {
			JSONArray list = new JSONArray();
			for (JSONObject r : reviews.values()) if (r.getString("StudentID").equals(user)) list.put(r);
			return ok(list);
		}
		case "GetRecommendedBooks": {
			JSONArray list = new JSONArray();
			JSONArray books = clazz(cls).optJSONArray("RecommendedBooks");
			for (int i = 0; books != null && i < books.length(); i++)
				if (!reviews.containsKey(user + "|" + books.getString(i))) list.put(books.getString(i));
			return ok(list);
		}
		case "SaveInterestInventory":
			inventories.put(user + "|" + req.optString("InventoryTerm"), new JSONObject().put("SurveyResponse", req.optString("SurveyResponse"))
					.put("StudenInterestInventory", req.optString("StudenInterestInventory")));
			return ok("Success");
		// oral fluency and scoring
		case "OralfluencyReservation":
			return ok(new JSONObject().put("ReservationID", "R" + (++reservationCounter)));
		case "OralfluencySubmitScoreRequest": {
			JSONObject sub = new JSONObject().put("TestInstanceId", req.optString("TestInstanceId")).put("ContentName", req.optString("ContentName"))
					.put("ContentURL", req.optString("ContentURL")).put("ItemType", req.optString("ItemType")).put("UserID", user);
			sub.put("AudioReceived", audio.containsKey(req.optString("ContentName")));
			oralFluency.add(sub);
			return ok(new JSONObject().put("TestInstanceId", req.optString("TestInstanceId")).put("Status", "submitted"));
		}
		case "essayScoreRequest":
		case "essayFeedbackRequest":
		case "scoreSummaryRequest":
		case "summaryFeedbackRequest":
		case "paragraphFeedbackRequest":
			return score(name, req);
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Data

	private JSONObject findStudent(String key, String value, String password) throws JSONException {
		JSONArray students = data.getJSONArray("students");
		for (int i = 0; i < students.length(); i++) {
			JSONObject s = students.getJSONObject(i);
			if (s.optString(key).equalsIgnoreCase(value) && !value.isEmpty() && (password == null || s.getString("Password").equals(password)))
				return s;
		}
		return null;
	}

	private JSONObject studentById(String id) throws JSONException {
		return findStudent("UserID", id, null);
	}

	private JSONObject login(JSONObject s) throws JSONException {
		if (s == null) return error(401, "U1001", "Invalid user name or password.");
		JSONArray classes = new JSONArray();
		for (int i = 0; i < s.getJSONArray("Classes").length(); i++) classes.put(classInfo(s.getJSONArray("Classes").getString(i)));
		JSONObject c = new JSONObject();
		for (String key : new String[] {"UserID", "UserRole", "UserFullName", "DistrictID"}) c.put(key, s.getString(key));
		c.put("RumbaUserID", s.optString("RumbaTicketID")).put("PSDistrictID", s.getString("DistrictID")).put("AppZipUrl", base + "files/App.zip")
				.put("AppZipRevisionNo", data.getInt("AppZipRevisionNo")).put("MaxCacheSizeInMB", data.getInt("MaxCacheSizeInMB"))
				.put("DisableGAnLRSLogging", "N").put("DisableContentLogging", "N").put("ShowOfflineAlert", "N")
				.put("IsAutoCompleteGradeAssessment", 0).put("IsAutoReadBook", 0).put("DebugWindowShow", false).put("ClassInfo", classes);
		return ok(c);
	}

	/** The product's grades that a district's local server holds, as ListOfAvailableCacheForProductGrades answers. */
	private JSONObject localCache(String productCode, String districtId) throws JSONException {
		JSONArray held = new JSONArray();
		JSONArray districts = data.getJSONArray("districts");
		for (int i = 0; i < districts.length(); i++) {
			JSONObject district = districts.getJSONObject(i);
			JSONArray grades = district.optJSONArray("LocalServerProductGrades");
			if (grades == null || !district.getString("DistrictID").equals(districtId)) continue;
			for (int j = 0; j < grades.length(); j++) {
				JSONObject g = grade(grades.getString(j));
				if (g != null && g.getString("ProductCode").equals(productCode)) held.put(grades.getString(j));
			}
		}
		return ok(new JSONObject().put("ProductGradeItems", held));
	}

	private JSONObject clazz(String id) throws JSONException {
		JSONArray classes = data.getJSONArray("classes");
		for (int i = 0; i < classes.length(); i++)
			if (classes.getJSONObject(i).getString("ClassID").equals(id)) return classes.getJSONObject(i);
		return new JSONObject();
	}

	private JSONObject classInfo(String id) throws JSONException {
		JSONObject c = clazz(id), info = new JSONObject();
		for (String key : new String[] {"ClassID", "ProductGradeID", "ClassName", "LocalServerAddress", "DeploymentOptionNumber", "ProductCode",
				"CacheDurationInDays", "ClassRevisionNumber", "TargetGradeCode", "ClassStartDate", "SectionName", "ClassDisplayCode", "DisplayOrder",
				"HideClassForDisplay"})
			info.put(key, c.optString(key));
		return info;
	}

	private JSONObject grade(String productGradeId) throws JSONException {
		return data.getJSONObject("grades").optJSONObject(productGradeId);
	}

	private JSONObject gradeInfo(String productGradeId) throws JSONException {
		JSONObject g = grade(productGradeId);
		if (g == null) return error(404, "U1019", "Grade information is not available.");
		JSONObject info = new JSONObject(g.toString());
		info.remove("ProductCode");
		return ok(info.put("ProductGradeID", productGradeId).put("ContentBaseURL", base + "content/"));
	}

	/** The items of a grade, read from the grade_items.js inside its json zip's folder. */
	private List<JSONObject> gradeItems(String productGradeId) throws Exception {
		List<JSONObject> items = new ArrayList<JSONObject>();
		JSONObject g = grade(productGradeId);
		if (g == null) return items;
		String zip = g.getString("JsonZipURL");
		File file = new File(root, "content/" + zip.substring(0, zip.length() - ".zip".length()) + "/content/" + g.getString("ProductCode")
				+ "/curriculum/" + g.getString("GradeCode") + "/grade_items.js");
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("var objGradeItemsData =", "");
		JSONArray list = new JSONObject(text).getJSONArray("item");
		for (int i = 0; i < list.length(); i++) items.add(list.getJSONObject(i));
		return items;
	}

	/** An attempt as the server holds it (empty when there is none). */
	public synchronized JSONObject attemptData(String iaid) {
		return attempts.containsKey(iaid) ? attempts.get(iaid) : new JSONObject();
	}

	/** A student's saved reading progress of a book (null when there is none). */
	public synchronized JSONObject progress(String cls, String user, String serverItemId) {
		return progress.get(cls + "|" + user + "|" + serverItemId);
	}

	private static String serverId(String cmsId) {
		return "S" + cmsId;
	}

	private void ensureAttempts(String cls, String user) throws Exception {
		for (JSONObject item : gradeItems(clazz(cls).optString("ProductGradeID"))) {
			String flag = item.optString("itemGradable");
			if (!(flag.equalsIgnoreCase("true") || flag.equalsIgnoreCase("yes") || flag.equals("1"))) continue;
			String iaid = "IA-" + cls + "-" + user + "-" + item.getString("itemID");
			if (attempts.containsKey(iaid)) continue;
			attempts.put(iaid, new JSONObject().put("IAID", iaid).put("SID", user).put("CID", cls).put("ICS", "assigned").put("ARID", ++revisionCounter)
					.put("AIID", serverId(item.getString("itemID"))).put("StudentAttemptData", "").put("StudentAttemptSummary", "")
					.put("SystemScore", "").put("FinalScore", "").put("Comment", JSONObject.NULL).put("PKTOralFluencyScore", JSONObject.NULL)
					.put("MaxScore", item.optString("maxScore")));
		}
	}

	private List<JSONObject> attemptsOf(String cls, String user) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject a : attempts.values())
			if (a.getString("CID").equals(cls) && a.getString("SID").equals(user)) list.add(a);
		return list;
	}

	private long maxRevision(String cls, String user) throws JSONException {
		long max = 0;
		for (JSONObject a : attemptsOf(cls, user)) max = Math.max(max, a.getLong("ARID"));
		return max;
	}

	private List<JSONObject> progressOf(String cls, String user) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject p : progress.values())
			if (p.getString("ClassID").equals(cls) && p.getString("StudentID").equals(user)) list.add(p);
		return list;
	}

	private JSONObject status(String cls) throws JSONException {
		JSONObject s = classStatus.get(cls);
		if (s == null) {
			JSONObject c = clazz(cls);
			s = new JSONObject().put("ClassID", cls).put("Status", "1").put("Started", "1").put("CurrentAction", "null").put("CurrentActionData", "null")
					.put("ClassCurrentActivities", new JSONObject().put("CurrentLessonUnit", c.optString("CurrentLessonUnit"))
							.put("CurrentLessonWeek", c.optString("CurrentLessonWeek")).put("CurrentRATABookID", c.optString("CurrentRATABookID"))
							.put("CurrentLessonID", c.optString("CurrentLessonID")));
			classStatus.put(cls, s);
		}
		return s;
	}

	/**
	 * The teacher's side: {ClassID, CurrentAction, CurrentActionData}. An action of "" or "null"
	 * ends what was going on; a QuestionInfo object is sent URL-encoded, as the app reads it.
	 */
	private JSONObject setClassStatus(JSONObject req) throws Exception {
		String cls = req.getString("ClassID");
		JSONObject s = status(cls);
		String action = req.optString("CurrentAction", "null");
		JSONObject actionData = req.optJSONObject("CurrentActionData");
		if (action.isEmpty() || action.equals("null") || actionData == null) {
			s.put("CurrentAction", "null").put("CurrentActionData", "null");
			return ok("Success");
		}
		Object info = actionData.opt("QuestionInfo");
		if (info instanceof JSONObject) {
			if (action.equalsIgnoreCase("BZ")) buzzes.computeIfAbsent(cls, k -> new ArrayList<JSONObject>()).add((JSONObject) info);
			actionData.put("QuestionInfo", URLEncoder.encode(info.toString(), "UTF-8"));
		}
		s.put("CurrentAction", action).put("CurrentActionData", actionData.toString());
		return ok("Success");
	}

	/** Scores a text from 1 to 4 by its length in words and sentences. */
	private JSONObject score(String name, JSONObject req) throws JSONException {
		String text = req.optString("essay", req.optString("summary", req.optString("paragraph")));
		String trimmed = text.trim();
		int words = trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
		int sentences = trimmed.isEmpty() ? 0 : trimmed.split("[.!?]+").length;
		int score = words == 0 ? 0 : Math.min(4, 1 + words / 40 + (sentences > 2 ? 1 : 0));
		JSONObject result = new JSONObject().put("request", name).put("score", score).put("wordCount", words).put("sentenceCount", sentences)
				.put("feedback", score >= 3 ? "Well developed." : "Add more detail and more sentences.");
		return ok(result);
	}

	private static long parseLong(String value) {
		try {
			return (long) Double.parseDouble(value.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private static String stamp(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}
}
