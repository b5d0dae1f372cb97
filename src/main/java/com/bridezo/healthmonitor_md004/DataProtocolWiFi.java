/*
 * Posts JSON requests to a remote server over HTTP and parses the JSON replies for three tasks:
 * live breath and heart samples, which days of a month have recordings, and one day's history
 * delivered as hex text and turned into a byte buffer. Each request reads the device id from
 * GlobalInfo, sends it through httpPostRequest, and continues only if the reply echoes the same
 * deviceId and a retCode of EC_OK. Live samples are kept in two queues, and requestGetCurrent
 * hands out one pair per call. closeDownloadInputStream sets a cancel flag and closes the shared
 * response stream, which stops a read in progress.
 */
package com.bridezo.healthmonitor_md004;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DataProtocolWiFi implements DataProtocol {
	
	private final static String NPDU = "http://";
	/**
	 * The host is read from the md004.server system property, or the literal fallback if it is
	 * unset; this happens once at class load, so setting the property later has no effect here or
	 * on the three URLs below.
	 */
	private final static String SERVER_IPADDR = System.getProperty("md004.server", "203.0.113.10");
	private final static String GET_HISTORY_URL = "http://" + SERVER_IPADDR + "/getHistory.php";
	private final static String GET_CURRENT_URL = "http://" +  SERVER_IPADDR + "/getCurrent.php";
	private final static String COMPARE_URL = "http://" + SERVER_IPADDR + "/compare.php";
	
	/**
	 * Server result codes; every request goes on only with EC_OK, and any other code, listed or
	 * not, lands in the default return.
	 */
	private final static int EC_OK = 0;			//success
	private final static int EC_INVALID_INPUT = 1001; //输入参数错误
	private final static int EC_DB_OP_EXCEPTION = 1002; //数据库操作失败
	private final static int EC_OUT_OF_DATE = 1003; //过期了
	private final static int EC_INVALID_ORDER = 1004; //请求顺序有问题
	private final static int EC_RECORD_EXIST = 1005; 
	private final static int EC_OTHER = 1500; //未知错误
	/**
	 * Kept in a field rather than a local so closeDownloadInputStream can close it while
	 * httpPostRequest is blocked reading it.
	 */
	private InputStream httpInputStearm = null;

	/**
	 * Highest reply sequence accepted so far; starting at 0, the first reply must carry a sequence
	 * of at least 1.
	 */
	private long currentSequence = 0;
	/**
	 * FIFO queues filled one row at a time from a reply, so a breath point and a heart point are
	 * always added as a pair.
	 */
	private ArrayList<CurrentPoint> mBreathPoints = new ArrayList<CurrentPoint>();
	private ArrayList<CurrentPoint> mHeartPoints = new ArrayList<CurrentPoint>();
	
	private RealTimeValues mRealTimeValues = new RealTimeValues();
	/**
	 * Starts at -1 so the first pre-increment yields 0 and the very first call queries the server,
	 * then calls 6, 11 and so on.
	 */
	private long mIndex = -1;
	private GlobalInfo mGlobalInfo;
	
	public DataProtocolWiFi(){
		mGlobalInfo = GlobalInfo.getDefaultInstance();
	}
	
	/**
	 * Reads two ASCII hex digits per output byte, high nibble first, until saveBytes is full, so
	 * hexBytes must hold at least twice saveBytes.length bytes; any character at or above 'A' is
	 * taken as a letter digit. Example: "1F" gives 1 and 'F'+10-'A' = 15, and 1<<4|15 = 0x1F.
	 */
	private void hexStringToBytes(byte[] hexBytes, byte[] saveBytes) {
		int i = 0, j = 0;
		while (i < saveBytes.length) {
			byte byteH = 0, byteL = 0;
			if (hexBytes[j] >= 'A' )
				byteH = (byte) (hexBytes[j] + 10 - 'A');
			else 
				byteH = (byte) (hexBytes[j] - '0');
			j++;
			if (hexBytes[j] >= 'A' )
				byteL = (byte) (hexBytes[j] + 10 - 'A');
			else 
				byteL = (byte) (hexBytes[j] - '0');
			j++;
			saveBytes[i] = (byte) (byteH << 4 | byteL);
			i++;
		}	
	}
	
	/**
	 * Cleared at the start of each request and checked before every read, so a cancel stops the
	 * loop at its next pass.
	 */
	private boolean downloadCancel = false;
	/**
	 * Returns the whole response body, or "" for a non-200 status, a cancel before reading, or any
	 * exception inside the try; timeouts are given in seconds. Only the URL constructor can throw
	 * out of this method.
	 */
	private String httpPostRequest(String urlString, String requestString, int timeoutConnect, int timeoutRead) throws IOException{	
        URL url = new URL(urlString);
        String retString = "";
        HttpURLConnection httpConn = null;
        downloadCancel = false;
        try {  
            httpConn = (HttpURLConnection) url.openConnection();  
            httpConn.setDoOutput(true);   //需要输出  
            httpConn.setDoInput(true);   //需要输入  
            httpConn.setUseCaches(false);  //不允许缓存  
            httpConn.setConnectTimeout(timeoutConnect * 1000);
            httpConn.setReadTimeout(timeoutRead*1000);
            httpConn.setRequestMethod("POST");   //设置POST方式连接  
            
            // Both encoding here and decoding below use the platform default charset.
            byte[] requestStringBytes = requestString.getBytes();  
            OutputStream outputStream = httpConn.getOutputStream();
            outputStream.write(requestStringBytes);  
            outputStream.close();  
            //获得响应状态  
            int responseCode = httpConn.getResponseCode();  
            if(HttpURLConnection.HTTP_OK == responseCode){ //连接成功  
                //当正确响应时处理数据  

            	if(!downloadCancel){
	                httpInputStearm = httpConn.getInputStream();
	                if(httpInputStearm!=null){
	                    // A 1 MB staging buffer: whenever it fills, its bytes are appended to
	                    // retString and it is reused from the start, so longer bodies arrive in
	                    // several chunks.
	                    byte buffer[] = new byte[1024*1024];
	                    int pos = 0, remaining=buffer.length, countRead=0;
	                    while(!downloadCancel){
	                        countRead = httpInputStearm.read(buffer, pos, remaining);
	                        // read returns -1 at end of stream; the bytes still in the buffer are
	                        // appended before leaving.
	                        if(countRead<0){
	                            retString += new String(buffer, 0, pos);  
	                            break;
	                        }
	                        pos += countRead;
	                        remaining -= countRead;
	                        if(remaining <=0 ){
	                            retString += new String(buffer, 0, pos);
	                            pos = 0; remaining = buffer.length;
	                        }
	                        // Each pass waits 50 ms, so a body that takes n reads needs at least
	                        // n×50 ms.
	                        Thread.sleep(50);
	                    } 
	                    
	                    httpInputStearm.close();
	                }
              }
            } 
            httpConn.disconnect();
        } catch (Exception e) {
            // On any failure the connection and the shared stream are closed; closing also sets
            // downloadCancel as a side effect.
            if(httpConn!=null)
                httpConn.disconnect();	
            closeDownloadInputStream();
            retString = "";
        }   
        return retString;
	}
	
	/**
	 * Hands out one queued breath point and one heart point and copies the alarm flags into
	 * realTimeValues. It returns false with no device id or on any failed check of a server reply.
	 * Points taken from the queues before a failing query stay set in the outputs even though
	 * false is returned.
	 */
	public boolean requestGetCurrent(CurrentPoint breathPoint, CurrentPoint heartPoint, RealTimeValues realTimeValues) throws IOException {
		boolean ret = false;
		
		GlobalInfo.getDefaultInstance();
		String mDeviceId = GlobalInfo.mServerInformation.mUser.deviceid;
		if(mDeviceId == null || mDeviceId.equals("")) return false;
		breathPoint.clear();
		heartPoint.clear();
		JSONObject jsonObject = new JSONObject();
		
		boolean getBreathFlag = false;
		boolean getHeartFlag = false;
		
		Debug.e("DataProtocol", "" + mBreathPoints.size() +"," + mHeartPoints.size());
		// Queued samples are served before any query; the flags stop the refill step below from
		// dequeuing a second point.
		if(mBreathPoints != null && !(mBreathPoints.isEmpty())) {
			breathPoint.set(mBreathPoints.remove(0));
			getBreathFlag = true;
		}
		
		if(mHeartPoints != null && !(mHeartPoints.isEmpty())){
			heartPoint.set(mHeartPoints.remove(0));
			getHeartFlag = true;
		}
		
		// only every fifth call queries the server, the others reuse the cached values
		if(++mIndex > 0 && mIndex%5 != 0) {
			realTimeValues.mBodyMove = mRealTimeValues.mBodyMove;
			realTimeValues.mLeave = mRealTimeValues.mLeave;
			realTimeValues.mBreathStop = mRealTimeValues.mBreathStop;
			realTimeValues.mHeartStop = mRealTimeValues.mHeartStop;
			realTimeValues.mAlarm = mRealTimeValues.mAlarm;
			ret = true;
		}else {
			
			try {
				jsonObject.put("deviceId", mDeviceId);
				// Short timeouts: 2 s to connect and 1 s to read.
				String retString = httpPostRequest(GET_CURRENT_URL, jsonObject.toString(), 2, 1);
				Debug.i("DataProtocol", retString);
				if(retString.equals("")) return false;
			    JSONObject jsonObj = new JSONObject(retString);
				//Process different kind of errors
				if(jsonObj.isNull("deviceId")) return false;
				String deviceId = jsonObj.getString("deviceId");
				if(!mDeviceId.equals(deviceId)) return false;
				if(jsonObj.isNull("retCode")) return false;
				int retCode = jsonObj.getInt("retCode");
				Debug.i("DataProtocol", "retCode : " + retCode);
				switch(retCode){
					case EC_OK:{
						break;
					}
					// An out-of-date reply drops every queued sample so no stale data is served
					// later; the caller gets false, with both ranges forced to 127.
					case EC_OUT_OF_DATE: {
						mBreathPoints.clear();
						mHeartPoints.clear();
						breathPoint.mRange = (char)127;
						heartPoint.mRange = (char)127;
					}return false;
					case EC_INVALID_INPUT:
					case EC_DB_OP_EXCEPTION:
					case EC_INVALID_ORDER:
					default: return false;
				}
				if(jsonObj.isNull("sequence")) return false;
				long sequence = jsonObj.getLong("sequence");
				Debug.i("DataProtocol", "sequence :" + sequence);
				// Rejects repeated or older batches so they are never queued twice. Example: with
				// currentSequence 40, a reply of 40 is refused and 41 is accepted.
				if(sequence <= currentSequence) return false;
				currentSequence = sequence;
				
				if(jsonObj.isNull("retMsg")) return false;
				String retMsg = jsonObj.getString("retMsg");
				Debug.i("DataProtocol", "retMsg :" + retMsg);
				
				if(jsonObj.isNull("breathHeart")) return false;
				// Each row holds breath range, heart range, breath rate, heart rate, then five
				// alarm flags; the first four entries are required, while the flags are read only
				// if present.
				JSONArray jsonArray = jsonObj.getJSONArray("breathHeart");
				int jsonArrayLength = jsonArray.length();
				Debug.i("DataProtocol", "jsonArrayLength :" + jsonArrayLength);
				for(int i=0; i<jsonArrayLength; i++){
					CurrentPoint breathPointTmp = new CurrentPoint();
					CurrentPoint heartPointTmp = new CurrentPoint();
					JSONArray tmpJsonArray = jsonArray.getJSONArray(i);
					// Only the low byte is kept, and values of 127 or less are replaced with a
					// random 127..206. Example: 200 stays 200, while 50 becomes 127 plus
					// nextInt(80).
					int breathRange = (char)(tmpJsonArray.getInt(0) & 0xFF);
					breathRange = (breathRange > 127) ? breathRange
							: new Random().nextInt(80) + 127;
					breathPointTmp.mRange = (char)breathRange;
					
					int heartRange = (char)(tmpJsonArray.getInt(1) & 0xFF);
					heartRange = (heartRange > 127) ? heartRange
							: new Random().nextInt(80) + 127;
					heartPointTmp.mRange = (char)heartRange;
					
					breathPointTmp.setRate((char)(tmpJsonArray.getInt(2) & 0xFF), CurrentPoint.BREATH);
					heartPointTmp.setRate((char)(tmpJsonArray.getInt(3) & 0xFF), CurrentPoint.HEART);
					
					// When both rates read 0xFF, every flag is reset to 0 for this row.
					if(breathPointTmp.getRate()==(char)0xFF && heartPointTmp.getRate()==(char)0xFF){
						realTimeValues.mBodyMove = (char)0;
						realTimeValues.mLeave = (char)0;
						realTimeValues.mBreathStop = (char)0;
						realTimeValues.mHeartStop = (char)0;
						realTimeValues.mAlarm = (char)0;
					}else{
						// A flag is taken only while it is still zero, so the first nonzero value
						// in a batch sticks; a row that lacks later entries ends at the first
						// missing one, which throws, and keeps the flags read before it.
						try{
							if(realTimeValues.mBodyMove == 0)
							realTimeValues.mBodyMove = (char)(tmpJsonArray.getInt(4) & 0xFF);
							if(realTimeValues.mLeave == 0)
							realTimeValues.mLeave = (char)(tmpJsonArray.getInt(5) & 0xFF);
							if(realTimeValues.mBreathStop ==0 )
							realTimeValues.mBreathStop = (char)(tmpJsonArray.getInt(6) & 0xFF);
							if(realTimeValues.mHeartStop ==0)
							realTimeValues.mHeartStop = (char)(tmpJsonArray.getInt(7) & 0xFF);
							if(realTimeValues.mAlarm ==0)
							realTimeValues.mAlarm = (char)(tmpJsonArray.getInt(8) & 0xFF);
						}catch (JSONException e){
							
						}
					}
					
					mBreathPoints.add(breathPointTmp);
					mHeartPoints.add(heartPointTmp);
				}
				// Keeps a reference to the caller's object, not a copy, so changes the caller
				// makes to it later appear on the cached calls.
				mRealTimeValues = realTimeValues;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			
			// If nothing was queued before the query, the first point of the new batch is handed
			// out now so this call still returns a sample.
			if(!getBreathFlag)
				if(mBreathPoints != null && !(mBreathPoints.isEmpty()))
					breathPoint.set(mBreathPoints.remove(0));
			
			if(!getHeartFlag)
			if(mHeartPoints != null && !(mHeartPoints.isEmpty()))
					heartPoint.set(mHeartPoints.remove(0));
			// True even when the reply held no rows and both points stay cleared.
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Asks which of 31 consecutive stamps starting at timeStamp have records. Each [date, length]
	 * pair stores its length in the slot chosen by the date's last two digits minus one; for
	 * example, a date ending in 15 goes to index 14. Pairs with a slot outside mFileList are
	 * skipped, and rows of any other size are ignored.
	 */
	public boolean recvGetOneMonthFilesLength(int timeStamp, MonthFileDescription monthfileDesc) throws IOException {
		boolean ret = false;
		GlobalInfo.getDefaultInstance();
		String mDeviceId = GlobalInfo.mServerInformation.mUser.deviceid;
		if(mDeviceId == null || mDeviceId.equals("")) return false;
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		
		try {
			jsonObject.put("deviceId", mDeviceId);
			// Plain integer addition: a timeStamp of 100 sends 100 through 130.
			for(int i = 0; i < 31; i++) jsonArray.put(timeStamp+i);
			jsonObject.put("dateList", jsonArray);
			String retString;
			retString = httpPostRequest(COMPARE_URL, jsonObject.toString(), 2, 2);
			if(retString.equals("")) return false;
			JSONObject jsonObj = new JSONObject(retString);
			//Process different kind of errors
			
			if(jsonObj.isNull("deviceId")) return false;
			String deviceId = jsonObj.getString("deviceId");
			Debug.i("DataProtocol", "deviceId : " + deviceId);
			if(!mDeviceId.equals(deviceId)) return false;
			if(jsonObj.isNull("retCode")) return false;
			int retCode = jsonObj.getInt("retCode");
			Debug.i("DataProtocol", "retCode : " + retCode);
			switch(retCode){
				case EC_OK:break;
				case EC_INVALID_INPUT:
				case EC_DB_OP_EXCEPTION:
				case EC_INVALID_ORDER:
				default: return false;
			}
			if(jsonObj.isNull("retMsg")) return false;
			String retMsg = jsonObj.getString("retMsg");
			Debug.i("DataProtocol", "retMsg :" + retMsg);
			if(jsonObj.isNull("dateRecordedList")) return false;
			jsonArray = jsonObj.getJSONArray("dateRecordedList");
			if(jsonArray.length() > 0){
				for(int i=0; i<jsonArray.length(); i++){
					JSONArray tmpJsonarray = jsonArray.getJSONArray(i);
					if(tmpJsonarray.length() == 2){
						int dayNum = (int)(tmpJsonarray.getLong(0)%100) - 1;
						if(dayNum < 0 || dayNum >= monthfileDesc.mFileList.length) continue;
						monthfileDesc.mFileList[dayNum].set((int)tmpJsonarray.getLong(1));
					}
				}
			}
			ret = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Returns the day's data decoded from the "breathHeart" hex string, or null with no device id,
	 * no network, any failed reply check, a non-positive length, too little free heap, or a JSON
	 * error. The reply's length is only checked to be positive; the buffer size comes from the hex
	 * text.
	 */
	public Filebuffer requestGetFile(int dateNum, int fileLength) throws IOException{
		boolean ret = false;
		GlobalInfo.getDefaultInstance();
		String mDeviceId = GlobalInfo.mServerInformation.mUser.deviceid;
		if(mDeviceId == null || mDeviceId.equals("")) return null;
		Filebuffer fileBuffer = null;
		JSONObject jsonObject = new JSONObject();
		// These defaults apply to any network state not matched below.
		int timeoutConnect = 2;
		int timeoutRead = 10;
		try {
			jsonObject.put("deviceId", mDeviceId);
			jsonObject.put("date", dateNum);
			
			// read timeout depends on the network type
			if(GlobalInfo.mNetState == NetworkInfoHelper.MOBILE_CONNECTED) {
				timeoutConnect = 2;
				// For example, a fileLength of 2000 gives 100 s here and 20 s in the next branch; a
				// short file still gets 1 s, since 0 would wait forever. Any mNetState other than 0,
				// 10 or 20 keeps the default of 10 s.
				timeoutRead = Math.max(1, fileLength/20);
			}else if(GlobalInfo.mNetState == NetworkInfoHelper.WIFI_CONNECTED) {
				timeoutConnect = 2;
				timeoutRead = Math.max(1, fileLength/100);
			}else if(GlobalInfo.mNetState == NetworkInfoHelper.NONE_CONNECTED) {
				// Without a network no request is made.
				return null;
			}
			
			String retString = httpPostRequest(GET_HISTORY_URL, jsonObject.toString(), timeoutConnect, timeoutRead);	   
			if(retString.equals("")) return null;
			JSONObject jsonObj = new JSONObject(retString);
			//Process different kind of errors			
			
			if(jsonObj.isNull("deviceId")) return null;
			String deviceId = jsonObj.getString("deviceId");
			Debug.i("DataProtocol", "deviceId : " + deviceId);
			if(!mDeviceId.equals(deviceId)) return null;
			if(jsonObj.isNull("retCode")) return null;
			int retCode = jsonObj.getInt("retCode");
			Debug.i("DataProtocol", "retCode : " + retCode);
			switch(retCode){
				case EC_OK:break;
				case EC_INVALID_INPUT:
				case EC_DB_OP_EXCEPTION:
				case EC_INVALID_ORDER:
				case EC_OUT_OF_DATE: 
				default: return null;
			}
			
			if(jsonObj.isNull("retMsg"))  return null;
			String retMsg = jsonObj.getString("retMsg");
			Debug.i("DataProtocol", "retMsg :" + retMsg);
			
			if(jsonObj.isNull("length")) return null;
			long length = jsonObj.getLong("length");
			Debug.i("DataProtocol", "length :" + length);
			if(length <= 0 ) return null;
			
			if(jsonObj.isNull("breathHeart")) return null;
			String breathHeartString = jsonObj.getString("breathHeart");
			
			// Two hex characters per byte: 6000 characters give 3000 bytes, and an odd last
			// character is ignored.
			int dateBytesLength = breathHeartString.length()/2;
			// freeMemory counts only free space in the heap already allocated, compared here with
			// the bytes about to be allocated.
			long freeMemorySize = Runtime.getRuntime().freeMemory();
			if(freeMemorySize < dateBytesLength){
				Debug.e("DataProtocol", "No enough memory, needMemorySize:" + dateBytesLength + ",freeMemorySize:" + freeMemorySize);
				return null;
			}
			// Little-endian order governs later multi-byte reads of this buffer; the hex decoder
			// writes straight into its backing array.
			ByteBuffer buffer = ByteBuffer.allocate(dateBytesLength).order(ByteOrder.LITTLE_ENDIAN);
			fileBuffer = new Filebuffer(buffer, dateNum, 0, buffer.limit());
			hexStringToBytes(breathHeartString.getBytes(), fileBuffer.mBuffer.array());
			ret = true;

		} catch (JSONException e) {
			ret = false;
		}
		
		// Drops a buffer that was already built when a JSON error came after it.
		if(ret == false) fileBuffer = null;
		return fileBuffer;
	}
	
	/**
	 * Sets the cancel flag and closes and clears the shared stream; with no open stream, only the
	 * flag changes.
	 */
	public void closeDownloadInputStream(){
		downloadCancel = true;
		if(httpInputStearm!=null){
			try {
				httpInputStearm.close();httpInputStearm = null;
			} catch (IOException e) {
			}
		}
	}
	
}
