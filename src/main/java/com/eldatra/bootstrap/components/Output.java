/*
 * Describes one output file: its spec, file type, runtime location, redistribution policy,
 * duplicate-file strategy and an optional pattern/replacement pair. The constructor enforces two
 * rules and throws RuntimeException when either is broken. The jar accessors pull a path or bare
 * file name from the spec, but only for the matching file type.
 */
package com.eldatra.bootstrap.components;

public class Output {
    
    private FileTypeEnum m_type;
    private String m_fileSpec;
    private RuntimeLocationTypeEnum m_locationType;
    private RedistributionPolicyEnum m_redistributionPolicy;
    private DuplicateFileStrategyEnum m_duplicateFileStrategy;
    private String m_fileSubstPattern;
    private String m_fileSubstWith;
    
    public Output(String fileSpec,
                  FileTypeEnum type,
                  RuntimeLocationTypeEnum locationType,
                  RedistributionPolicyEnum redistributionPolicy,
                  DuplicateFileStrategyEnum duplicateFileStrategy,
                  String fileSubstPattern,
                  String fileSubstWith){
        
        if((type.isDll() || type.isJar() || type.isJavaEndorsedJar()) && fileSpec.contains("*")){
        	String msg = "Invalid Output declaration. File spec may not contain wildcards if type is dll, jar, or javaendorsedjar.";
            throw new RuntimeException(msg);
        }
        
        // The substitution values must be both null or both set. Example: pattern "x" with a null
        // replacement throws, and the message shows "fileSubstWith=[null]".
        if(((fileSubstPattern == null) && (fileSubstWith != null)) ||
           ((fileSubstPattern != null) && (fileSubstWith == null))){
            
            String msg = "File substitution information incomplete: fileSubstPattern=[" + fileSubstPattern + "], fileSubstWith=[" + fileSubstWith + "]";
            throw new RuntimeException(msg);
        }
        
        m_fileSpec = fileSpec;
        m_type = type;
        m_locationType = locationType;
        m_redistributionPolicy = redistributionPolicy;
        m_duplicateFileStrategy = duplicateFileStrategy;
        // Only the substitution values go through Utils.forwardToBackwardSlashes. m_fileSpec is
        // stored exactly as passed.
        m_fileSubstPattern = Utils.forwardToBackwardSlashes(fileSubstPattern);
        m_fileSubstWith = Utils.forwardToBackwardSlashes(fileSubstWith);
    }

    @Override
    public String toString(){
        return "Output: " + getFileSpec() + " " + getLocationType();
    }
    
    public FileTypeEnum getFileType(){
        return m_type;
    }
    
    public String getFileSpec(){
        return m_fileSpec;
    }
    
    public RuntimeLocationTypeEnum getLocationType(){
        return m_locationType;
    }
    
    public RedistributionPolicyEnum getRedistributionPolicy(){
        return m_redistributionPolicy;
    }
    
    public DuplicateFileStrategyEnum getDuplicateFileStrategy(){
        return m_duplicateFileStrategy;
    }
    
    public String getFileSubstPattern(){
        return m_fileSubstPattern;
    }
    
    public String getFileSubstWith(){
        return m_fileSubstWith;
    }
    
    public boolean isJar(){
        return getFileType().isJar();
    }
    
    public boolean isJavaEndorsedJar(){
        return getFileType().isJavaEndorsedJar();
    }
    
    /**
     * This returns the spec only when the type is jar, and null for any other type, including
     * endorsed jars.
     */
    public String getJarPath(){
        String jarPath = null;
        if(isJar()){
            jarPath = getFileSpec();
        }
        return jarPath;
    }
    
    public String getJavaEndorsedJarPath(){
        String javaEndorsedJarPath = null;
        if(isJavaEndorsedJar()){
            javaEndorsedJarPath = getFileSpec();
        }
        return javaEndorsedJarPath;
    }
    
    /**
     * The result is null whenever getJarPath is null, meaning the type is not jar.
     */
    public String getJarName(){
        return getJarNameFromJarPath(getJarPath());
    }
    
    public String getJavaEndorsedJarName(){
        return getJarNameFromJarPath(getJavaEndorsedJarPath());
    }
    
    /**
     * The method keeps the text after the last forward slash. "lib/ext/foo.jar" has its last "/"
     * at index 7, giving "foo.jar"; "foo.jar" comes back whole, and null gives null. Backslashes
     * are not searched, so "lib\foo.jar" comes back whole.
     */
    private static String getJarNameFromJarPath(String jarPath){
        String jarName = null;
        if(jarPath != null){
            int lastSlashIndex = jarPath.lastIndexOf("/");
            if(lastSlashIndex == -1){
                //noSlashesInJarPath
                jarName = jarPath;
            } else {
                jarName = jarPath.substring(lastSlashIndex + 1);
            }
        }
        return jarName;
    }
}
