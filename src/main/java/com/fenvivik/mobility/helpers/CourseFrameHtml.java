/*
 * Wraps a course's launch page in a one-frame HTML page whose window.close calls
 * API.triggerExitCourse.
 */
package com.fenvivik.mobility.helpers;

import com.fenvivik.mobility.models.Course;

public class CourseFrameHtml {
	
    private static String html="<html>\n"+
        "  <head>\n" +
        "      <script>window.close=function() {API.triggerExitCourse()};</script>\n"+
        "    <title></title>\n" +
        "  </head>\n" +
        "  <frameset>\n" +
        "    <frame name=\"course\" src=\"%s\" width=\"100%%\" height=\"100%%\"/>\n" +
        "  </frameset>\n" +
        "</html>";
    
    public static String asFrame(Course course) {
        // %s receives contentPath and initialLaunchPage joined by a slash; %% in the template
        // yields a literal 100%.
        return String.format(html, course.contentPath + "/" + course.initialLaunchPage);
    }
}
