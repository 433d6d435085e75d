/*
 * Holds one My Creations entry: either any object, or a file path with a boolean flag; the list
 * adapter reads only url.
 */
package com.rennebex.rennebex.videoshow.videoeditor.mycreations;

public class MyCreationsMediaModel {

    public Object obj;
    public String url = null;
    public boolean status = false;

    public MyCreationsMediaModel(Object obj) {
        this.obj = obj;
    }

    public MyCreationsMediaModel(String path, boolean b) {
        this.url = path;
        this.status = b;

    }

    public Object getObj() {
        return obj;
    }
}
