/*
 * Loads the UI menu definition for a connected sensor and turns it into a Controls tree. It asks
 * the sensor's server device for a model, version and menu URL, fetches the XML through FileCache,
 * checks it against a schema bundled as a raw resource, and then parses it. Results go to
 * Handler.Callback objects: a null message means success, and a non-null message carries a string
 * code or an Error describing the failure. If the sensor menu fails, the loader parses the default
 * menu resource supplied by the data source, and that switches icon loading from the cache to
 * bundled drawables. setNexusSensor and setUiType must be called before loadXmlFile.
 */
package com.zentetor.mobile.xmlmenu.loader;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.mobile.xmlmenu.parser.Controls;
import com.zentetor.mobile.xmlmenu.parser.ControlsFactory;
import com.zentetor.mobile.xmlmenu.parser.ControlsReferencesStorage;
import com.zentetor.mobile.xmlmenu.parser.PlatformType;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import org.apache.xerces.jaxp.validation.XMLSchemaFactory;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.utils.Utils;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;

public class NexusSensorXmlLoader
{
    /**
     * Suffix stripped from icon file names to get a drawable resource name when the default menu
     * is in use.
     */
    private static final String ICON_FILE_EXTENSION = ".png";
    private static final String ICON_FOLDER = "drawable";
    
    /**
     * Supplies the raw resource id of the fallback menu XML; the method name says "file name", but
     * the result is used as a resource id.
     */
    public interface INexusSensorXmlLoaderDataSource
    {
        public int getDefaultFileName();
    }
    
    private NexusSensor nexusSensor = null;
    private String uiType = null;
    private Controls controls = null;
    private FileCache fileCache = new FileCache();
    /**
     * True after the default menu has been used and false once the sensor replies with a menu URL;
     * it decides where loadXmlIcon takes icons from.
     */
    private boolean useDefaultFiles = false;
    
    private INexusSensorXmlLoaderDataSource nexusSensorXmlLoaderDataSource = null;
    public void setNexusSensorXmlLoaderDataSource(INexusSensorXmlLoaderDataSource dataSource)
    {
        this.nexusSensorXmlLoaderDataSource = dataSource;
    }
    
	public void setUiType(String uiType)
	{
		this.uiType = uiType;
		return;
	}
	
	public String getUiType()
	{
		return this.uiType;
	}
		
	public void setNexusSensor(NexusSensor nexusSensor)
	{
		this.nexusSensor = nexusSensor;
		return;
	}
	
    public Controls getControls()
    {
        return this.controls;
    }
    
    /**
     * On success the callback gets null. If the sensor path fails, the callback gets the result of
     * the default menu instead: null when that parse succeeds, otherwise its error message.
     */
    public void loadXmlFile(final Handler.Callback callback)
    {
        if (this.nexusSensor != null)
        {
            // The host must be set before any request, because FileCache builds every download URL
            // from it.
            fileCache.setHost(this.nexusSensor.getHost());
            getAndParseXml(new Handler.Callback() 
            {
                @Override
                public boolean handleMessage(Message message)
                {
                    // A non-null message means the sensor menu failed; fall back to the bundled default menu
                    if (message != null)
                    {
                        parseDefaultXmlMenu(new Handler.Callback()
                        {
                            @Override
                            public boolean handleMessage(Message message)
                            {
                                if (callback != null)
                                {
                                    callback.handleMessage(message);
                                }
                                return true;
                            }
                        });
                    }
                    else if (callback != null)
                    {
                        callback.handleMessage(null);
                    }
                    return true;
                }
            });
        }
        else
        {
            // Without a sensor there is no default-menu fallback, only this error message.
            if (callback != null)
            {
                Message message = new Message();
                message.obj = "NexusSensorNotInitialized";
                callback.handleMessage(message);
            }
        }
    }
    
	/**
	 * In default mode, "ok.png" becomes the drawable name "ok", which is looked up and decoded. If
	 * anything throws, the callback still gets a message, but with a null obj. Otherwise the icon
	 * comes from FileCache, cached or downloaded, using the same path rules as the menu.
	 */
	public void loadXmlIcon(String fileName, final Handler.Callback callback)
	{
        if (useDefaultFiles)
        {
            if (callback != null)
            {
                Message message = new Message();
                try
                {
                    message.obj = BitmapFactory.decodeResource(FLIRMobileApplication.getInstance().getResources(),
                                                               FLIRMobileApplication.getInstance().getResources().getIdentifier(fileName.substring(0, fileName.length() - NexusSensorXmlLoader.ICON_FILE_EXTENSION.length()), NexusSensorXmlLoader.ICON_FOLDER, FLIRMobileApplication.getInstance().getPackageName()));
                }
                catch (Exception e)
                {
                }
                
                callback.handleMessage(message);
            }
        }
        else
        {
            // Wraps the caller's callback so that a null callback is never passed on to be
            // invoked.
            fileCache.getIcon(fileName, new Handler.Callback() 
            {
                @Override
                public boolean handleMessage(Message message)
                {
                    if (callback != null)
                    {
                        callback.handleMessage(message);
                    }
                    return true;
                }
            });
        }
		return;
	}
    
    /**
     * Pending file and icon downloads are cancelled; a parse already in progress is not affected.
     */
    public void cancelLoad()
    {
        fileCache.cancelPendingDownloads();
        return;
    }
    
    /**
     * Removes the cached folder for the model and version most recently passed to the cache.
     */
    public void clearCache()
    {
        fileCache.removeAllFiles();
        return;
    }
	
	
	/**
	 * Runs only when a server device exists and the sensor reports it is connected. Each failure
	 * step sends a distinct message: the sensor's Error, "ErrorGettingTheFile", "XMLNotFound", a
	 * parse message, or "SensorNotConnected".
	 */
	private void getAndParseXml(final Handler.Callback callback)
	{
		if (nexusSensor == null || nexusSensor.isConnected())
		{
			if (nexusSensor != null && nexusSensor.getServerDevice() != null)
			{
                nexusSensor.getServerDevice().SERVERUIDefinitionGet(new NexusCommandRequest.INexusCommandRequestResponseDelegate()
                                                                    {
                    public void handleResponse(JSONObject response, Error error)
                    {
                        if (response != null && error == null)
                        {
                            // Missing keys become empty strings, and an empty model or version
                            // makes cacheFiles turn caching off and clear the old folder.
                            String model = response.optString("Model", "");
                            
                            String version = response.optString("Version", "");
                            
                            String xmlFileUrl = response.optString("URL", "");
                            // Icons must come from the sensor from now on, so default mode is
                            // turned off before fetching.
                            useDefaultFiles = false;
                            fileCache.cacheFiles(model, version);
                            fileCache.getFile(xmlFileUrl, new Handler.Callback()
                            {
                                public boolean handleMessage(Message message)
                                {
                                    // A null message from FileCache means the download or the
                                    // cache write failed.
                                    if (message == null)
                                    {
                                        if (callback != null)
                                        {
                                            Message messageToSend = new Message();
                                            messageToSend.obj = "ErrorGettingTheFile";
                                            callback.handleMessage(messageToSend);
                                        }
                                    }
                                    else
                                    {
                                        String contentFileString = (String) message.obj;
                                        if (contentFileString == null)
                                        {
                                            if (callback != null)
                                            {
                                                Message messageToSend = new Message();
                                                messageToSend.obj = "XMLNotFound";
                                                callback.handleMessage(messageToSend);
                                            }
                                        }
                                        else
                                        {
                                            parseXml(contentFileString, new Handler.Callback()
                                            {
                                                @Override
                                                public boolean handleMessage(Message parseMessage)
                                                {
                                                    // The file has already been written to the cache by
                                                    // the time parsing fails, so the cache is cleared to
                                                    // keep the bad menu from being read again on the
                                                    // next load.
                                                    if (parseMessage != null)
                                                    {
                                                        fileCache.removeAllFiles();
                                                        if (callback != null)
                                                        {
                                                            callback.handleMessage(parseMessage);
                                                        }
                                                    }
                                                    else if (callback != null)
                                                    {
                                                        callback.handleMessage(null);
                                                    }
                                                    return true;
                                                }
                                            });
                                        }
                                    }
                                    return true;
                                }
                            });
                        }
                        else if (callback != null)
                        {
                            // The sensor's Error object is forwarded as-is as the message payload.
                            Message message = new Message();
                            message.obj = error;
                            callback.handleMessage(message);
                        }
                        return;
                    }
                });
                
			} // end of if (nexusSensor.getServerDevice() != null)
		}
		else if (callback != null)
		{
			Message message = new Message();
			message.obj = "SensorNotConnected";
			callback.handleMessage(message);
		}
		return;
	}
	
	/**
	 * Builds the platform type from the screen_type resource ("phone" chooses one platform string,
	 * anything else the other) and from uiType, encoding both with Utils.encode. The text is
	 * checked and then parsed from a fresh stream each time, because validation uses up the stream
	 * it reads. Controls is only replaced when the whole build succeeds.
	 */
	private void parseXml(String xmlFile, Handler.Callback callback)
	{
        boolean isPhoneDevice = FLIRMobileApplication.getInstance().getResources().getString(R.string.screen_type).equals("phone");
        
		String type = Utils.encode((isPhoneDevice ? "iPhone" : "iPad"));
		
		String uiType = Utils.encode(this.uiType);
		
        PlatformType platformType = new PlatformType();
		
        platformType.setType(type);
        platformType.setUIType(uiType);
        
        ControlsReferencesStorage controlsReferencesStorage = new ControlsReferencesStorage();
        
        try
        {
            // Menu files are schema-validated and must not carry a document type declaration
            if (!xmlFile.contains("<!DOCTYPE") && validate(Utils.getInputStreamFromString(xmlFile)))
            {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance(); 
                DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                Document doc = builder.parse(Utils.getInputStreamFromString(xmlFile));
                doc.getDocumentElement().normalize();
                
                this.controls = ControlsFactory.createControls(doc.getDocumentElement(), controlsReferencesStorage, platformType);
                
                // Called after the complete tree exists, so each stored reference can find its
                // target control.
                controlsReferencesStorage.updateAllReferences();
                
                if (callback != null)
                {
                    callback.handleMessage(null);
                }
            }
            else
            {
                if (callback != null)
                {
                    Message message = new Message();
                    message.obj = "XmlDoesNotValidateFromXsd";
                    callback.handleMessage(message);
                }
            }
        }	
        catch (Exception e)
        {
            if (callback != null)
            {
                Message message = new Message();
                message.obj = "UnableToParseXML";
                callback.handleMessage(message);
            }
        }
		
        return;
	}
	
	/**
	 * Returns true only when schema loading and validation both finish without throwing; any
	 * exception, including a malformed schema or document, counts as invalid.
	 */
	private boolean validate(InputStream file)
	{
		boolean error = false;
		try
        {
            Source sourceXML = new StreamSource(file);
            Source sourceSchema = new StreamSource(FLIRMobileApplication.getInstance().getResources().openRawResource(R.raw.commands_schema));
            SchemaFactory factory = new XMLSchemaFactory();
            
            // create Schema object
            Schema schema = factory.newSchema(sourceSchema);
            
            // create a Validator instance, which can be used to validate an instance document
            Validator validator = schema.newValidator();
            
            // validate the XML document against the schema
            validator.validate(sourceXML);
        } 
        catch (Exception e)
        {
			error = true;
		}
		return !error;
	}
	
    
	/**
	 * Default mode is set before parsing, so icons come from drawables even if this parse fails.
	 * When no data source is set, the resource id is -1.
	 */
	private void parseDefaultXmlMenu(final Handler.Callback callback)
	{
		useDefaultFiles = true;
		
        int resourceId = (nexusSensorXmlLoaderDataSource != null) ? nexusSensorXmlLoaderDataSource.getDefaultFileName() : -1;
        
		// The raw resource is read into a single string and goes through the same checks and
		// parsing as a menu fetched from the sensor.
		String xmlResource = Utils.getSingleLineStringFromInputStream(FLIRMobileApplication.getInstance().getResources().openRawResource(resourceId));
		parseXml(xmlResource, callback);
        
		return;
	}
}
