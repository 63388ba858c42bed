package com.pelrilin.android.application.mjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.pelrilin.android.application.cameraportal.ReferenceHolder;
import com.pelrilin.android.iportal.rest.IPortalControl;
import com.pelrilin.android.portal.rest.PortalFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Reads an MJPEG stream frame by frame, reconnecting to the same URL after a read failure unless
 * close has been called.
 */
public class MjpegInputStream 
{
	private static final String TAG = "NyxCameraPortal";
    private final byte[] SOI_MARKER 	= { (byte) 0xFF, (byte) 0xD8 };
    private final byte[] EOF_MARKER 	= { (byte) 0xFF, (byte) 0xD9 };
    private DataInputStream _dIs;
    private BufferedInputStream _bIs;
    private String _url;
    private String _username;
    private String _password;
    private String _cameraid;
    private HttpGet _httpget;
    private final String CONTENT_LENGTH = "Content-Length";
    private final static int HEADER_MAX_LENGTH = 100;
    /**
     * 40100 bytes. This sizes the read buffer and the mark limit, and bounds each marker scan.
     */
    private final static int FRAME_MAX_LENGTH = 40000 + HEADER_MAX_LENGTH;
    private int _contentLength = -1;
    private static IPortalControl _ctrl=null;
    private int _retryCount=0;
    /**
     * Set by close before the abort, so the exception the abort causes inside readMjpegFrame does
     * not trigger a reconnect.
     */
    private boolean _aborted=false;
    

    
    /*
     * Establish the HTTP connection
     * and obtain the MJPEG image
     */
	public static MjpegInputStream read(String url, String username, String password, String cameraid) 
	{
		// Returns null on any protocol or I/O failure; username, password and cameraid are only
		// stored on the stream.
		ReferenceHolder<Integer>statusCode=new ReferenceHolder<Integer>(HttpStatus.SC_OK);
			
        if(statusCode.value == HttpStatus.SC_OK) 
        {
        	DefaultHttpClient httpclient = setupCookies();
        
            try 
            {
            	HttpGet httpget = new HttpGet(URI.create(url));
            	HttpResponse res = httpclient.execute(httpget);
            	MjpegInputStream mjis=new MjpegInputStream(res.getEntity().getContent(), url, username, password, cameraid);
            	mjis.setHttpGet(httpget);
            	return mjis;
            } 
            catch (ClientProtocolException e) 
            {
            	return null;
            } 
            catch (IOException e) 
            {
                return null;
			}
        }
    	return null;
	}
	
	
	private void setHttpGet(HttpGet httpget)
	{
		_httpget=httpget;
	}

	
	public void clearAbortFlag()
	{
		_aborted=false;
	}
	
	/**
	 * 
	 * @return DefaultHttpClient
	 */
	private static DefaultHttpClient setupCookies()
	{
       	// Create and initialize HTTP parameters
		HttpParams params = new BasicHttpParams();

		DefaultHttpClient httpclient = new DefaultHttpClient(params);
		
		// The client shares the cookie store of control "1", so the stream request carries that
		// session's cookies.
		IPortalControl ctrl=PortalFactory.getControl("1");	// Get Control Object
		httpclient.setCookieStore(ctrl.getCookieStore());		// Set Cookie Store (Part of Control Object)
		
		return httpclient;
	}
	
    /*
     * Constructor
     */
    public MjpegInputStream(InputStream in, String url, String username, String password,String cameraid) 
    {
    	_aborted=false;
    	_url=url;
    	_username=username;
    	_password=password;
    	_cameraid=cameraid;
        attachInputStream(in);
    }
	
    
    /*
     * Set the inputstream
     */
    private void attachInputStream(InputStream in)
    {
    	// Buffer sized to FRAME_MAX_LENGTH, the same limit readMjpegFrame passes to mark.
    	_bIs=new BufferedInputStream(in, FRAME_MAX_LENGTH);
    	_dIs=new DataInputStream(_bIs);
    	// _ctrl is static, so it is fetched once and shared by every stream.
    	if(_ctrl==null)
    	{
    		_ctrl=PortalFactory.getControl("1");	// Get Control Object
    	}
    }
    
	public void close() throws IOException 
	{
		// Needs _httpget set by read or by a reconnect; synchronizing on null throws
		// NullPointerException.
		synchronized (_httpget) 
		{
			_aborted=true;
			// The abort runs on an AsyncTask rather than the caller's thread; it makes a read
			// blocked in readMjpegFrame fail.
			AbortTask task=new AbortTask(_httpget);
			task.execute(0);
		}
	}
	 
    private class AbortTask extends AsyncTask<Integer, Integer, Integer>
    {
    	private HttpGet _httpGet=null;
    	
    	AbortTask(HttpGet httpGet)
    	{
    		_httpGet=httpGet;
    	}
    	
		@Override
		protected Integer doInBackground(Integer... params) 
		{
			_httpGet.abort();
			return 0;
		}
    	
    }

    /**
     * Finds the number of bytes before and including the next occurrence
     * of the sequence to be found. Will return -1 if the sequence to be
     * found is not found within the scanned bytes.
     * 
     * @param in
     * @param sequence
     * @return index following the sequence to be found
     * @throws IOException
     */
    private int getEndOfSequence(DataInputStream in, byte[] sequence) throws IOException 
    {
        int seqIndex = 0;	// The number of bytes found which match the sequence to be found
        byte c;
        // Scans at most FRAME_MAX_LENGTH bytes; end of stream throws EOFException rather than
        // returning -1.
        for(int i=0; i < FRAME_MAX_LENGTH; i++)	// The entire frame must be scanned 
        {
            c = (byte) in.readUnsignedByte();
            if(c == sequence[seqIndex]) 	// Does the current byte match the next byte in the sequence to be found?
            {
            	// It matches
                seqIndex++;
                if(seqIndex == sequence.length) // Does this match the length of the sequence to be found?
                {
                	// Counts bytes consumed, marker included: a marker at offsets 5 and 6 returns
                	// 7.
                	return i + 1;	// Yes, so return the number of bytes read
                }
            } 
            else 	// Does not match
            {
            	// Reset the number of bytes found; the byte may itself start the sequence, as a
            	// repeated 0xFF fill byte before a marker does.
            	seqIndex = (c == sequence[0]) ? 1 : 0;
            }
        }
        return -1;	// No match found
    }    
    
    /**
     * 
     * @param in
     * @param sequence
     * @return The start of the frame to be read
     * @throws IOException
     */
    private byte[] readFrameData(DataInputStream in, int length)
    {
        // Stops early at end of stream or on any exception, so the array can be shorter than
        // length.
        int chunkSize = Math.min(length, FRAME_MAX_LENGTH);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        try 
        {
            while(remaining > 0)
            {
                int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
                if(n < 0)
                	break;
                out.write(chunk, 0, n);
                remaining -= n;
            }
        }
        catch(Exception e) 
        {
        }
        return out.toByteArray();
    }

    private int getStartOfSequence(DataInputStream in, byte[] sequence) throws IOException 
    {
        int end = getEndOfSequence(in, sequence);
        // Bytes before the marker: end 7 with a 2-byte marker gives 5.
        return (end < 0) ? (-1) : (end - sequence.length);
    }
    
    /**
     * 
     * @param headerBytes A buffer containing the header of the frame received
     * @return the content length given in the header
     * @throws IOException
     * @throws NumberFormatException We need to throw this so we can handle the case where the header received does not contain the content length
     */
    private int parseContentLength(byte[] headerBytes) throws IOException, NumberFormatException
    {
    	// Properties accepts ':' as a key separator, so the line "Content-Length: 1234" yields the
    	// key Content-Length.
    	ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
    	Properties props = new Properties();
    	props.load(headerIn);
    	// A missing header makes getProperty return null, and parseInt(null) throws
    	// NumberFormatException.
    	return Integer.parseInt(props.getProperty(CONTENT_LENGTH));
    }

    /**
     * 
     * @return the next frame read from the MJPEG stream
     * @throws IOException
     */
    public Bitmap readMjpegFrame() throws IOException 
    {
    	Bitmap bitmap=null;	// Frame to be returned
    	byte[] frameData;
        try 
        {
	        // Reset fails once more than FRAME_MAX_LENGTH bytes have been read since this mark;
	        // that IOException goes to the reconnect path.
	        _dIs.mark(FRAME_MAX_LENGTH);	// Mark the start so the header can be re-read after scanning
	        int headerLen = getStartOfSequence(_dIs, SOI_MARKER);		// Get the start of sequence (start of frame)
	        
	        // Zero, a marker with no header before it, also returns null, and the marker bytes
	        // stay consumed.
	        if(headerLen <= 0)	// If there is no frame to read then there is no point continuing
	        	return bitmap;				
	        _dIs.reset();
	        byte[] header = new byte[headerLen];
	        _dIs.readFully(header);	// Just read the header data off 
	        try 
	        {
	        		_contentLength = parseContentLength(header);
	        } 
	        catch (NumberFormatException nfe) 
	        {
	        	// The stream sits just past the header here, so this counts from the start marker
	        	// through the end marker inclusive.
	        	_contentLength = getEndOfSequence(_dIs, EOF_MARKER);	// If we cannot read the content length then get the length accordingly
	        	
	        }
	        // Back to the mark, then skip the header so the stream sits on the start marker.
	        _dIs.reset();
	        if(_contentLength <= 0) 
	        	return bitmap;
	        _dIs.skipBytes(headerLen);
        }
        catch (Exception e) 
        {
        	// Any failure reconnects to _url once and returns null for this frame; a failed
        	// reconnect leaves the old stream attached.
        	if(!_aborted)
        	{
				_retryCount++;
	        	
	        	if(_retryCount>0)
	        	{
		        	try 
		        	{
		        		DefaultHttpClient httpclient = setupCookies();
		            	HttpGet httpget = new HttpGet(URI.create(_url));
		        		_httpget=httpget;
		            	HttpResponse res = httpclient.execute(httpget);	
		            	attachInputStream(res.getEntity().getContent());
		        	}
		        	catch(ClientProtocolException e1)
		        	{
		        		
		        	}
		        	catch (IOException e1) 
		        	{
					}
		        	_retryCount=0;
	        	}
        	}
        	return bitmap;
        }
        frameData = readFrameData(_dIs, _contentLength);
        try 
        {
          	// decodeStream returns null for data it cannot decode; running out of memory also
          	// yields null.
          	bitmap=BitmapFactory.decodeStream(new ByteArrayInputStream(frameData));
        }
        catch (OutOfMemoryError e) 
        { 
        	System.gc(); 
        }
        return bitmap;
    }
}
