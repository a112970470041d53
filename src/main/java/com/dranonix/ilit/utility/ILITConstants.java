/*
 * Holds app-wide settings and session state as one mutable object per application: the server base
 * URL, the storage location, screen metrics, the signed-in person, grade and selected class. The
 * constructor derives the storage location from external storage and the package name. isAws
 * answers from the signed-in person's deployment option.
 */
package com.dranonix.ilit.utility;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Environment;

import com.dranonix.ilit.core.GradeInfoDetails;
import com.dranonix.ilit.core.ILITClassInfo;
import com.dranonix.ilit.core.ILITPerson;
import com.dranonix.ilit.student.view20.ILITStudentApplication;

public class ILITConstants {
    
    public static final boolean isLibraryCacheEnabled = false;
    public static final long libraryCacheDuration = 1;
    
    public static final String PRODUCT_TYPE = "myeld";
    
    // The JVM property ilit.server, where set, points the app at another server.
    public final String BASE_URL = System.getProperty("ilit.server", URLType.PROD.getUrl());
    
    public String app = "App";
    public String Grade_key = "GRADENVERSION";
    public String CONTENT_BASE_URL = "";
    public String location = "";
    public String downLoadurls = "";
    public String downURLFirstTime = "";
    
    /**
     * These screen values start at normal layout and 320 by 480, with ratios of 1, until some
     * caller assigns measured values.
     */
    public int SCREEN_LAYOUT_SIZE = Configuration.SCREENLAYOUT_SIZE_NORMAL;
    public int SCREEN_WIDTH = 320;// default
    public int SCREEN_HEIGHT = 480;// default
    
    public float WIDTH_RATIO = 1f;
    public float HEIGHT_RATIO = 1f;
    
    public Typeface ROBOTO_TYPE_FACE;
    
    public ILITPerson lmgperson = null;
    
    public GradeInfoDetails gradeinfo = null;
    
    public String productAssignmentFolderPath = "";
    public String productLibraryFolderPath = "";
    public String ContentLibDirMedia = "";
    
    public String districtSuffix;
    
    public ILITClassInfo selectedClass = null;
    
    public String districtID;
    
    public String PRODUCT_CODE = "";
    
    public ILITConstants(ILITStudentApplication myApp) {
        String locs = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The root is external storage plus Android/data, the package name and iLit_Student, with
        // no trailing separator.
        locs = locs + "/Android/data/" + myApp.getPackageName() + "/iLit_Student";
        this.location = locs;
    }
    
    
    public boolean isAws() {
        if (lmgperson != null) {
            // False when no person is set; otherwise true only when the deployment option is
            // exactly "B".
            return lmgperson.getDeploymentOptionNumber().equals("B");
        }
        return false;
    }
    
}
