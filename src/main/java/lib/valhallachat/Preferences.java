/*
 * Holds a user name and a numeric language code, leaving storage to subclasses through save and
 * read.
 */
package lib.valhallachat;

import java.io.IOException;

public abstract class Preferences {
    private String userName;
    private int language;
    
    public static final int LANG_DEFAULT =-1;
    public static final int LANG_ENGLISH =0;
    public static final int LANG_FRENCH =1;
    public static final int LANG_GERMAN =2;
    public static final int LANG_SPANISH =3;
    public static final int LANG_CATALAN =4;
    
    
    /**
     * The language is left at the int default 0, which equals LANG_ENGLISH, and the user name
     * stays null.
     */
    public Preferences() {
    }
    public Preferences(String userName) {
        this.userName = userName;
        language=LANG_ENGLISH;
    }
    
    public Preferences(String userName, int language) {
        this.userName = userName;
        this.language = language;
    }
    public abstract void save()
    throws IOException;
    
    public abstract void read()
    throws IOException;
    
    /**
     * Joins the number and name with no separator; for example, language 1 and "Ann" give "1Ann",
     * and LANG_DEFAULT gives "-1Ann".
     */
    public String toString(){
        return String.valueOf(language)+userName;
    }
    
    public int getLanguage() {
        return language;
    }
    
    public String getUserName() {
        return userName;
    }
    
    public void setLanguage(int language) {
        this.language = language;
    }
    
    public void setUserName(String userName) {
        this.userName = userName;
    }
    
}
