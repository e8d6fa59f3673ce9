/*
 * Turns one LaunchFile XML element into a fixed set of launch settings and holds names of
 * batch-file templates. The static buildFromXml is the only way to build an instance, because the
 * constructor is private. It reads every attribute, turns most empty strings into null, parses the
 * enum attributes by exact name and gives the result to the constructor. There are no setters, so
 * the values never change once built.
 */
package com.eldatra.bootstrap.components;

import org.w3c.dom.Element;

public class LaunchFile {

    
    //--------------------------------------------------------------------------
    //  Template names
    //--------------------------------------------------------------------------
    public static final String ANT_FILE_TEMPLATE_NAME = "ant.bat.template";
    /**
     * Together with ANT_FILE_TEMPLATE_NAME above, these constants are plain template file names
     * that all end in ".bat.template". They carry no path.
     */
    public static final String BAT_FILE_TEMPLATE_NAME = "executebatfile.bat.template";
    public static final String APPLICATION_TEMPLATE_NAME = "launch.bat.template";
    public static final String APPLICATION_SERVICE_INSTALL_TEMPLATE_NAME = "serviceinstallapplication.bat.template";
    public static final String APPLICATION_SERVICE_UNINSTALL_TEMPLATE_NAME = "serviceuninstallapplication.bat.template";
    public static final String APPLICATION_SERVICE_START_TEMPLATE_NAME = "servicestartapplication.bat.template";
    public static final String APPLICATION_SERVICE_STOP_TEMPLATE_NAME = "servicestopapplication.bat.template";
    public static final String BROWSER_URL_TEMPLATE_NAME = "browserurl.bat.template";    
    public static final String EDIT_TEMPLATE_NAME = "edit.bat.template";
    public static final String WEB_SERVER_START_TEMPLATE_NAME = "startserver.bat.template";
    public static final String WEB_SERVER_STOP_TEMPLATE_NAME = "stopserver.bat.template";
    public static final String WEB_SERVER_SERVICE_INSTALL_TEMPLATE_NAME = "serviceinstallserver.bat.template";
    public static final String WEB_SERVER_SERVICE_UNINSTALL_TEMPLATE_NAME = "serviceuninstallserver.bat.template";
    public static final String WEB_SERVER_SERVICE_START_TEMPLATE_NAME = "servicestartserver.bat.template";
    public static final String WEB_SERVER_SERVICE_STOP_TEMPLATE_NAME = "servicestopserver.bat.template";
    
    
    //--------------------------------------------------------------------------
    //  Instance members
    //--------------------------------------------------------------------------
    private String m_name;
    /**
     * Each field mirrors one XML attribute. The string fields are null when their attribute was
     * missing or empty, except the two argument strings, which keep the empty string.
     */
    private LaunchTypeEnum m_launchType;
    private RuntimeLocationTypeEnum m_runtimeLocationType;
    private String m_javaStartClass;
    private String m_javaStartClassArgsString;
    private String m_tomcatServerXmlFile;
    private String m_editFileName;
    private EditTypeEnum m_editTypeEnum;
    private boolean m_isNtService;
    private String m_ntServiceConfigFile;
    private String m_urlString;
    private String m_antXmlFileName; 
    private String m_antTask;
    private String m_batFileName;
    private String m_batFileArgsString;
    
    
    //--------------------------------------------------------------------------
    //  Constructor
    //--------------------------------------------------------------------------
    public static LaunchFile buildFromXml(Element launchFileElement){
        // The tag name is checked against "LaunchFile" through Utils before any attribute is read,
        // so attributes are only taken from the expected element.
        Utils.validateElementTagName(launchFileElement, "LaunchFile");
        
        // DOM getAttribute returns an empty string, not null, for an attribute that is not there.
        // So each local here starts non-null, and the checks below map "" to null where the class
        // wants "absent" to mean null.
        String launchName = launchFileElement.getAttribute("name");
        String launchTypeString = launchFileElement.getAttribute("launchType");
        String runtimeLocationTypeString = launchFileElement.getAttribute("location");        
        String javaStartClass = launchFileElement.getAttribute("javaStartClass");
        // The javaStartClassArgs and batFileArgs values are never mapped to null.
        // getJavaStartClassArgs and getBatFileArgs therefore return "" when the attribute is
        // missing.
        String javaStartClassArgsString = launchFileElement.getAttribute("javaStartClassArgs");       
        String tomcatServerXmlFileName = launchFileElement.getAttribute("tomcatServerXmlFile");
        String editFileName = launchFileElement.getAttribute("editFile");
        String editTypeString = launchFileElement.getAttribute("editType");
        String ntServiceString = launchFileElement.getAttribute("ntservice");
        String ntServiceConfigFileString = launchFileElement.getAttribute("ntserviceConfigFile");
        String urlString = launchFileElement.getAttribute("url");
        String antXmlFileName = launchFileElement.getAttribute("antXmlFile");
        String antTask = launchFileElement.getAttribute("antTask");
        String batFileName = launchFileElement.getAttribute("batFile");
        String batFileArgsString = launchFileElement.getAttribute("batFileArgs");
        
        if(launchName.equals("")){
            launchName = null;
        }
        
        // launchType is required. valueOf needs an exact, case-sensitive constant name:
        // launchType="webserver" gives LaunchTypeEnum.webserver, but an absent attribute ("") or
        // "WebServer" throws IllegalArgumentException and no LaunchFile is built.
        LaunchTypeEnum launchType = LaunchTypeEnum.valueOf(launchTypeString);
        
        // When location is missing, the value defaults to shared. When it is present, it must
        // match shared, product or sharedandproduct exactly, or valueOf throws.
        RuntimeLocationTypeEnum runtimeLocationType = RuntimeLocationTypeEnum.shared;
        if(!(runtimeLocationTypeString.equals(""))){
        	runtimeLocationType = RuntimeLocationTypeEnum.valueOf(runtimeLocationTypeString);
        }
        
        if(javaStartClass.equals("")){
            javaStartClass = null;
        }
        
        if(tomcatServerXmlFileName.equals("")){
            tomcatServerXmlFileName = null;
        }
        
        if(editFileName.equals("")){
            editFileName = null;
        }
        
        // Unlike location, editType has no default and stays null when the attribute is absent.
        // Code reading getEditType must allow for null.
        EditTypeEnum editType = null;
        if(!editTypeString.equals("")){
            editType = EditTypeEnum.valueOf(editTypeString);
        }
        
        // Boolean.valueOf gives true only for "true" in any letter case. Any other text, such as
        // "yes" or "1", gives false, the same as leaving the attribute out.
        boolean isNtService = false;
        if(!(ntServiceString.equals(""))){
            isNtService = Boolean.valueOf(ntServiceString);
        }
        
        if(ntServiceConfigFileString.equals("")){
            ntServiceConfigFileString = null;
        } 
        
        if(urlString.equals("")){
            urlString = null;
        }
        
        if(antXmlFileName.equals("")){
            antXmlFileName = null;
        }
        if(antTask.equals("")){
            antTask = null;
        }
        if(batFileName.equals("")){
            batFileName = null;
        }
        // The arguments must follow the constructor's parameter order. Most are Strings, so
        // swapping two of them would still compile but store values in the wrong fields.
        LaunchFile launchFile = new LaunchFile(launchName, 
        		                               launchType,                                                               
                                               runtimeLocationType,
                                               javaStartClass,
                                               javaStartClassArgsString,
                                               tomcatServerXmlFileName,
                                               editFileName,
                                               editType,
                                               isNtService,
                                               ntServiceConfigFileString,
                                               urlString,
                                               antXmlFileName,
                                               antTask,
                                               batFileName,
                                               batFileArgsString
        );
        return launchFile;
    }
    
    /**
     * The values are stored exactly as given, with no checks. All parsing and null mapping happens
     * in buildFromXml.
     */
    private LaunchFile(String name,
    		           LaunchTypeEnum launchType,                    
                       RuntimeLocationTypeEnum runtimeLocationType,
                       String javaStartClass,
                       String javaStartClassArgsString,
                       String tomcatServerXmlFile,
                       String editFileName,
                       EditTypeEnum editTypeEnum,
                       boolean isNtService,
                       String ntServiceConfigFile,
                       String urlString,
                       String antXmlFileName,
                       String antTask,
                       String batFileName,
                       String batFileArgsString){
        m_name = name;
        m_launchType = launchType;       
        m_runtimeLocationType = runtimeLocationType;
        m_javaStartClass = javaStartClass;
        m_javaStartClassArgsString = javaStartClassArgsString;        
        m_tomcatServerXmlFile = tomcatServerXmlFile;
        m_editFileName = editFileName;
        m_editTypeEnum = editTypeEnum;
        m_isNtService = isNtService;
        m_ntServiceConfigFile = ntServiceConfigFile;
        m_urlString = urlString;
        m_antXmlFileName = antXmlFileName;
        m_antTask = antTask;
        m_batFileName = batFileName;
        m_batFileArgsString = batFileArgsString;
    }

    @Override
    public String toString(){
        // Example: a webserver launch with no name attribute prints "LaunchFile: webserver null",
        // because the name was mapped to null.
        return "LaunchFile: " + getLaunchType() + " " + getName();
    }

    
    //--------------------------------------------------------------------------
    //  Accessor methods
    //--------------------------------------------------------------------------
    
    public String getName(){
        // This is null when the name attribute was missing or empty.
        return m_name;
    }
    
    public LaunchTypeEnum getLaunchType(){
        return m_launchType;
    }
    
    public RuntimeLocationTypeEnum getRuntimeLocationType(){
        // This is never null when built through buildFromXml, because a missing location becomes
        // shared.
        return m_runtimeLocationType;
    }
    
    public String getJavaStartClass(){
        return m_javaStartClass;
    }
    
    public String getJavaStartClassArgs(){
        return m_javaStartClassArgsString;
    }    
    
    public String getTomcatServerXmlFile(){
        return m_tomcatServerXmlFile;
    }
    
    public String getEditFileName(){
        return m_editFileName;
    }
    
    public EditTypeEnum getEditType(){
        return m_editTypeEnum;
    }
    
    /**
     * This is true only when the ntservice attribute read "true", in any letter case.
     */
    public boolean isNtService(){
        return m_isNtService;
    }
    
    public String getNtServiceConfigFile(){
        return m_ntServiceConfigFile;
    }
    
    public String getUrlString(){
        return m_urlString;
    }
    
    public String getAntXmlFileName(){
        return m_antXmlFileName;
    }
    public String getAntTask(){
        return m_antTask;
    }
    
    public String getBatFileName(){
        return m_batFileName;
    }
    
    public String getBatFileArgs(){
        return m_batFileArgsString;
    }
}
