/*
 * Calls the learning server's REST endpoints through Apache HttpClient to log in, fetch course,
 * eligibility and approval data, and post results, approval responses and device registrations.
 * Apart from authenticateUser, which builds its own User and Basic header from the given
 * credentials, each request method reads the current user from Globals, asks UrlService for the
 * endpoint under that user's domain, and sends the header built from the RestAuthorization
 * credentials. Every request runs on a new client from createHttpClient, with either the login or
 * the generic timeout from Globals. The GET methods throw when the status is not 200 and pass the
 * body to the Registration or Approval parsers, while the POST methods catch IOException and
 * report failure as false or null.
 */
package com.fenvivik.mobility.models;

import com.google.inject.Inject;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.services.AuthenticatedResponseBuilder;
import com.fenvivik.mobility.services.Preferences;
import com.fenvivik.mobility.services.UrlService;
import com.fenvivik.mobility.services.UserRepository;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits getBodyFromResponse, which reads every successful body here, and the other client
 * factory that createHttpClient can switch to.
 */
public class MaestroAPIAdapter extends AuthenticatedRequest implements APIAdapter {
	
	private final static String TAG = "MaestroAPIAdapter";
	
	/**
	 * Filled by Guice field injection, so on an adapter built with new outside the injector these
	 * stay null and any request method fails with a NullPointerException when it first touches
	 * urlService.
	 */
	@Inject public UrlService urlService;
	/**
	 * Within this class it is used only to save the last login token.
	 */
	@Inject public Preferences userPreferences;
	@Inject public UserRepository userRepo;
	
	private DefaultHttpClient createHttpClient(int timeoutMilliSeconds){
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParameters = new BasicHttpParams();
		// if globals flag is true, by pass untrusted/expired certificate errors.
		if (Globals.isShouldIgnoreSSLError()) {
			httpClient = getDefaultHttpClientForBypassingInvalidSSLCertificate();
			httpParameters = httpClient.getParams();
		}

		// The same timeout covers both the connect phase and socket reads, so a stalled response
		// fails after the same delay as a failed connect.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 
		    timeoutMilliSeconds);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutMilliSeconds);

		// In the default path this replaces the client's params with the new set that holds only
		// the two timeouts; when the client came from the inherited helper, its own params object
		// is set back on it.
		httpClient.setParams(httpParameters);
		
		return httpClient;
	}
	
	/* Authenticates the user */
	/* (non-Javadoc)
	 * @see com.fenvivik.mobility.models.APIAdapter#authenticateUser(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public User authenticateUser(String userId, String password, String domain) throws IOException {		
		// The domain comes from the argument here, while every other request reads it from
		// Globals.getCurrentUser().
		String authenticationUrl = urlService.getAuthenticationUrl(domain);
		HttpGet request = new HttpGet(authenticationUrl);

		// The header is built from the arguments rather than from the stored RestAuthorization
		// pair, so a login attempt does not depend on setAuthorization having been called.
		request.addHeader("Authorization","Basic " + RestAuthorization.encode(userId, password));
		request.addHeader("Accept", "application/json");
		// Uses the login timeout from Globals; the other requests use the generic one.
		DefaultHttpClient httpClient = createHttpClient(Globals.getLoginHttpTimeout());
		HttpResponse response = httpClient.execute(request);
        
		
		Logx.d(TAG, "authenticateUser HttpResponse status: " + response.getStatusLine());
		
		int responseCode = response.getStatusLine().getStatusCode();
		// Any status other than 200, such as 401 or 500, becomes an unchecked RuntimeException, so
		// it passes through callers that catch only the declared IOException; network failures
		// from execute still arrive as IOException.
		if (responseCode != HttpStatus.SC_OK) {
			throw new RuntimeException("Unauthorized login [" + responseCode + "]"); 
		}
		
		String body = getBodyFromResponse(response);
		
		Logx.d(TAG, "authenticateUser response body: " + body);
		
		// The fields copied below come one by one from this parsed reply.
		AuthenticatedResponse authResponse = AuthenticatedResponseBuilder.build(body);
		
		User user = new User();
		user.domain = domain;
		// an empty user id means the password holds a token
		if (userId.equals("")) {
			// In token mode the server's reply supplies the user id, the password argument is kept
			// as the token, user.password stays null, and the token is saved as the last token in
			// Preferences.
			user.userId = authResponse.userId;
			user.token = password;
			userPreferences.setLastToken(password);
		}
		else {
			// With an explicit user id the password is kept and user.token stays null, and nothing
			// is saved to Preferences.
			user.userId = userId;
			user.password = password;
		}
		user.name = authResponse.name;
		user.lms_id = authResponse.lms_id;
		user.firstName = authResponse.firstName;
		user.middleInitial = authResponse.middleInitial;
		user.lastName = authResponse.lastName;
		user.emailAddress = authResponse.emailAddress;
		user.city = authResponse.city;
		user.state = authResponse.state;
		user.country = authResponse.country;
		user.userLang = authResponse.userLang;
		user.lmsName = authResponse.lmsName;
		user.lmsVer = authResponse.lmsVer;
		user.langSupport = authResponse.langSupport;
		user.lmsLang = authResponse.lmsLang;
		user.scorm = authResponse.scorm;
		user.documents = authResponse.documents;
		user.approvals = authResponse.approvals;
		user.approvalNotes = authResponse.approvalNotes;
		user.userAuthRequired = authResponse.userAuthRequired;
		user.authenticationDuration = authResponse.authenticationDuration;
		user.isApprover = authResponse.isApprover;
		user.numApprovals = authResponse.numApprovals;
		// Set from the device clock when the reply is processed, not from a time sent by the
		// server.
		user.responseDate = new Date();
		user.pushNotifications = authResponse.pushNotifications;

		return user;
	}
		
	/* Get all courses */
	/* (non-Javadoc)
	 * @see com.fenvivik.mobility.models.APIAdapter#getAvailableCourses()
	 */
	@Override
	public List<Registration> getAvailableCourses() throws JSONException, IOException {
		
		User user = Globals.getCurrentUser();
		
		// Uses the same URL builder as getSpecificCourse, with -1L where that method passes a
		// course id.
		HttpGet httpGet = new HttpGet(urlService.getAvailableCoursesUrl(user.domain, user.scorm, user.documents, user.langSupport,-1L));
		
		httpGet.addHeader("Accept", "application/json");
		// The header comes from the credentials last stored with
		// RestAuthorization.setAuthorization, not from user.password or user.token, so those
		// credentials must be set before this call.
		httpGet.addHeader("Authorization", RestAuthorization.getAuthorization());
		
		DefaultHttpClient httpClient = createHttpClient(Globals.getGenericHttpTimeout());
		HttpResponse response = httpClient.execute(httpGet);
		
		Logx.d(TAG, "getAvailableCourses HttpResponse status: " + response.getStatusLine());
		
		int responseCode = response.getStatusLine().getStatusCode();
		if (responseCode != HttpStatus.SC_OK) {
			throw new IOException("Request failed [" + responseCode + "]");
		}
		
		String body = getBodyFromResponse(response);
		
		// log long bodies in chunks of 4000 characters
		if (body.length() <= 4000) {
			Logx.d(TAG, "getAvailableCourses response body: " + body);
		}
		else {
			int partNum = 1;
			// Ceiling division: a 9000-character body gives 9000 / 4000 = 2, plus 1 for the
			// 1000-character remainder, so 3 parts.
			int numOfParts = (body.length() / 4000) + ((body.length() % 4000 > 0) ? 1 : 0);
			int start=0;
			int end=4000;
			
			// For 9000 characters the loop logs [0,4000), [4000,8000) and [8000,9000), then stops
			// once start reaches 12000.
			while (start < body.length()) {
				String logMessage = body.substring(start, end);
				Logx.d(TAG, "getAvailableCourses response body (" + partNum + " of " + numOfParts + "): " + logMessage);
				start += 4000;
				end += 4000;
				// Clamping keeps substring from throwing StringIndexOutOfBoundsException on a last
				// chunk shorter than 4000 characters.
				if (end > body.length()) {
					end = body.length();
				}
				partNum++;
			}
		}
		
		// Registration.fromJson rethrows a JSONException when the body is not a JSON array, and
		// otherwise returns registrations marked New and sorted by course name, ignoring case.
		return Registration.fromJson(user, body);
	}

	// gets a specific course being passed in
	@Override
	public List<Registration> getSpecificCourse(long courseId) throws JSONException, IOException {
		
		User user = Globals.getCurrentUser();
		
		// Differs from getAvailableCourses only in passing the requested courseId to the URL
		// builder and in its log labels; the body is still parsed as a list.
		HttpGet httpGet = new HttpGet(urlService.getAvailableCoursesUrl(user.domain, user.scorm, user.documents, user.langSupport, courseId));
		
		httpGet.addHeader("Accept", "application/json");
		httpGet.addHeader("Authorization", RestAuthorization.getAuthorization());
		
		DefaultHttpClient httpClient = createHttpClient(Globals.getGenericHttpTimeout());
		HttpResponse response = httpClient.execute(httpGet);
		
		Logx.d(TAG, "getSpecificCourse HttpResponse status: " + response.getStatusLine());
		
		int responseCode = response.getStatusLine().getStatusCode();
		if (responseCode != HttpStatus.SC_OK) {
			throw new IOException("Request failed [" + responseCode + "]");
		}
		
		String body = getBodyFromResponse(response);
		
		// Same 4000-character chunked logging as in getAvailableCourses.
		if (body.length() <= 4000) {
			Logx.d(TAG, "getSpecificCourse response body: " + body);
		}
		else {
			int partNum = 1;
			int numOfParts = (body.length() / 4000) + ((body.length() % 4000 > 0) ? 1 : 0);
			int start=0;
			int end=4000;
			
			while (start < body.length()) {
				String logMessage = body.substring(start, end);
				Logx.d(TAG, "getSpecificCourse response body (" + partNum + " of " + numOfParts + "): " + logMessage);
				start += 4000;
				end += 4000;
				if (end > body.length()) {
					end = body.length();
				}
				partNum++;
			}
		}
		
		return Registration.fromJson(user, body);
	}

	// Checks the eligibility for a particular course and returns the result code.
	@Override
	 public String getEligibilityForCourseID(String courseID) throws JSONException, IOException
	 {
		 // Returned unchanged when the reply object has no eligResultCode key, so callers get an
		 // empty string rather than null.
		 String eligResultCode = "";
		
		 User user = Globals.getCurrentUser();
		
		 HttpGet httpGet = new HttpGet(urlService.getEligiblityUrl(user.domain, courseID));
		
		 httpGet.addHeader("Accept", "application/json");
		 httpGet.addHeader("Authorization", RestAuthorization.getAuthorization());
		
		 DefaultHttpClient httpClient = createHttpClient(Globals.getGenericHttpTimeout());
		 HttpResponse response = httpClient.execute(httpGet);
		
		 Logx.d(TAG, "getEligibilityForCourseID HttpResponse status: " + response.getStatusLine());
		
		 int responseCode = response.getStatusLine().getStatusCode();
		 if (responseCode != HttpStatus.SC_OK) {
			 throw new IOException("Request failed [" + responseCode + "]");
		 }
		 
		 String body = getBodyFromResponse(response);
		 
		Logx.d(TAG, "getEligibilityForCourseID response body: " + body);
		
		// Throws JSONException when the body is not a JSON object, for example a bare array.
		JSONObject eligibleObj = new JSONObject(body);
		
		if (eligibleObj.has("eligResultCode")) {
			eligResultCode = eligibleObj.getString("eligResultCode");
		}
	
		return eligResultCode;
	 }

	/* Get approvals */
	/* (non-Javadoc)
	 * @see com.fenvivik.mobility.models.APIAdapter#getCoursesForApproval()
	 */
	@Override
	public List<Approval> getCoursesForApproval() throws JSONException, IOException {
		
		User user = Globals.getCurrentUser();
		// Only the domain and the language-support flag shape this URL.
		HttpGet httpGet = new HttpGet(urlService.getApprovalsUrl(user.domain, user.langSupport));
		
		httpGet.addHeader("Accept", "application/json");
		httpGet.addHeader("Authorization", RestAuthorization.getAuthorization());
		
		DefaultHttpClient httpClient = createHttpClient(Globals.getGenericHttpTimeout());
		
		HttpResponse response = httpClient.execute(httpGet);

		// The status is checked before it is logged, so a failed request leaves its code only in
		// the exception message, with no status log line.
		int responseCode = response.getStatusLine().getStatusCode();
		if (responseCode != HttpStatus.SC_OK) {
			throw new IOException("Request failed [" + responseCode + "]");
		}
		
		Logx.d(TAG, "getCoursesForApproval HttpResponse status: " + response.getStatusLine());
		
		String body = getBodyFromResponse(response);
		
		if (body.length() <= 4000) {
			Logx.d(TAG, "getCoursesForApproval response body: " + body);
		}
		else {
			int partNum = 1;
			int numOfParts = (body.length() / 4000) + ((body.length() % 4000 > 0) ? 1 : 0);
			int start=0;
			int end=4000;
			
			while (start < body.length()) {
				String logMessage = body.substring(start, end);
				Logx.d(TAG, "getCoursesForApproval response body (" + partNum + " of " + numOfParts + "): " + logMessage);
				start += 4000;
				end += 4000;
				if (end > body.length()) {
					end = body.length();
				}
				partNum++;
			}
		}
		
		return Approval.fromJson(user, body);
	}

	/* Sync a registration (assuming the logged-in user is the registration owner) */
	/* (non-Javadoc)
	 * @see com.fenvivik.mobility.models.APIAdapter#syncRegistration(java.lang.String)
	 */
	@Override
	public Boolean syncRegistration(String syncableString) {
		
		User user = Globals.getCurrentUser();
		
		HttpPost httpPost = new HttpPost(urlService.getResultsUrl(user.domain));
		
		httpPost.addHeader("Content-Type", "application/json");
		httpPost.addHeader("Authorization", RestAuthorization.getAuthorization());
		
		// The client and the entity are built inside the try so that any IOException, including an
		// UnsupportedEncodingException from StringEntity, is logged and turned into false.
		try {
			DefaultHttpClient httpClient = createHttpClient(Globals.getGenericHttpTimeout());
		
			Logx.d(TAG, "syncRegistration HttpPost entity string: " + syncableString);
			
			StringEntity strEntity = new StringEntity(syncableString, "UTF-8");
			
			httpPost.setEntity(strEntity);
			
			HttpResponse response = httpClient.execute(httpPost);
			Logx.d(TAG, "syncRegistration HttpResponse status: " + response.getStatusLine());
			// Only 200 counts as success; 201 or 204 also return false, and the reply body is
			// never read.
			return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
		} catch (IOException e) {
			Logx.d(TAG, "Error syncing registrations: " + e.toString());
		}
		
		return false;
	}

	/* Send approval responses */
	/* (non-Javadoc)
	 * @see com.fenvivik.mobility.models.APIAdapter#sendApprovalResponses(java.lang.String)
	 */
	@Override
	public String sendApprovalResponses(String response) {
		// Stays null unless the status is 200, so callers get null both for a rejected request and
		// for an IOException.
		String body = null;
		
		User user = Globals.getCurrentUser();
		
		HttpPost httpPost = new HttpPost(urlService.getApprovalsPostUrl(user.domain));
		
		httpPost.addHeader("Content-Type", "application/json");
		httpPost.addHeader("Accept", "application/json");
		httpPost.addHeader("Authorization", RestAuthorization.getAuthorization());
		
		try {
			DefaultHttpClient httpClient = createHttpClient(Globals.getGenericHttpTimeout());
		
			Logx.d(TAG, "sendApprovalResponses HttpPost entity string: " + response);
			
			StringEntity strEntity = new StringEntity(response, "UTF-8");
			
			httpPost.setEntity(strEntity);
			
			HttpResponse httpResponse = httpClient.execute(httpPost);
			Logx.d(TAG, "sendApprovalResponses HttpResponse status: " + httpResponse.getStatusLine());
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// If reading the body throws, the catch below runs before the assignment, so body
				// stays null.
				body = getBodyFromResponse(httpResponse);
			}
		} catch (IOException e) {
			Logx.d(TAG, "Error processing approvals: " + e.toString());
		}

		return body;
	}

	@Override
	public void sendMetrics(String metricsData) {
	}
		
	@Override
	public boolean updateDeviceRegistration(String regInfo) {
		// Set to true only for a 200 reply; any other status and any IOException leave it false.
		boolean success = false;
		User user = Globals.getCurrentUser();
		HttpPost httpPost = new HttpPost(urlService.getDevicesPostUrl(user.domain));
		
		httpPost.addHeader("Content-Type", "application/json");
		httpPost.addHeader("Accept", "application/json");
		httpPost.addHeader("Authorization", RestAuthorization.getAuthorization());
		
		try {
			DefaultHttpClient httpClient = createHttpClient(Globals.getGenericHttpTimeout());
		
			Logx.d(TAG, "updateDeviceRegistration HttpPost entity string: " + regInfo);
			
			StringEntity strEntity = new StringEntity(regInfo, "UTF-8");
			
			httpPost.setEntity(strEntity);
			
			HttpResponse httpResponse = httpClient.execute(httpPost);
			Logx.d(TAG, "updateDeviceRegistration HttpResponse status: " + httpResponse.getStatusLine());
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				success = true;
			}
		} catch (IOException e) {
			Logx.d(TAG, "Error processing updateDeviceRegistration: " + e.toString());
		}
		
		return success;
	}

}
