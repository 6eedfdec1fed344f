/*
 * Translates MIME type strings into FileType values through a static table that is filled once
 * when the class loads and is only read afterwards. Many MIME types share one FileType, and the
 * grouping is coarse. For example, text/csv maps to xls, audio/ac3 and audio/mp4 map to mp4, gzip,
 * bzip2 and 7z map to zip, and application/msword maps to docx. toFileType never returns null: a
 * null argument or an unlisted type yields FileType.unknown.
 */
package io.miviVia.content;

import java.util.HashMap;
import java.util.Map;

public class MIMEType {

    /**
     * Keys are matched exactly and case-sensitively. A later put with a key already present
     * replaces the earlier FileType, so adding entries needs a check for repeats. The map is
     * written only in the static block below.
     */
    private static final Map<String, FileType> map = new HashMap<>();

    static {
        // Each entry links one MIME string to one FileType. Several aliases of the same format are
        // listed one after another so that any alias finds the same FileType.
        map.put("text/bat", FileType.bat);
        map.put("application/bat", FileType.bat);
        map.put("image/x-windows-bmp", FileType.bmp);
        map.put("application/java-byte-code", FileType.clazz);
        map.put("application/x-java-class", FileType.clazz);
        map.put("text/cpp", FileType.cpp);
        map.put("text/x-c", FileType.cpp);
        map.put("text/css", FileType.css);
        map.put("application/dat", FileType.dat);
        map.put("application/dll", FileType.dll);
        map.put("image/vnd.dxf", FileType.dxf);
        map.put("image/dxf", FileType.dxf);
        map.put("application/vnd.ms-excel", FileType.excel);
        map.put("application/excel", FileType.excel);
        map.put("application/exe", FileType.exe);
        map.put("video/flv", FileType.flv);
        map.put("image/heic", FileType.heic);
        map.put("text/html", FileType.html5);
        map.put("text/html5", FileType.html5);
        map.put("image/img", FileType.img);
        map.put("text/ini", FileType.ini);
        map.put("application/jar", FileType.jar);
        map.put("text/java", FileType.java);
        map.put("image/pjpeg", FileType.jpeg);
        map.put("application/x-javascript", FileType.js);
        map.put("application/javascript", FileType.js);
        map.put("application/ecmascript", FileType.js);
        map.put("text/javascript", FileType.js);
        map.put("text/ecmascript", FileType.js);
        map.put("application/xml", FileType.xml);
        map.put("video/avi", FileType.avi);
        map.put("video/msvideo", FileType.avi);
        map.put("application/x-compressed", FileType.zip);
        map.put("application/x-zip-compressed", FileType.zip);
        map.put("multipart/x-zip", FileType.zip);
        map.put("application/xlsx", FileType.xlsx);
        map.put("application/x-excel", FileType.xls);
        map.put("application/x-msexcel", FileType.xls);
        map.put("application/vnd.sealed.xls", FileType.xls);
        map.put("application/wav", FileType.wav);
        map.put("audio/wave", FileType.wav);
        map.put("application/url", FileType.url);
        map.put("application/txt", FileType.txt);
        map.put("application/x-gtar", FileType.tar);
        map.put("application/tar", FileType.tar);
        map.put("application/x-shockwave-flash", FileType.swf);
        map.put("application/swf", FileType.swf);
        map.put("image/svg", FileType.svg);
        map.put("application/srt", FileType.srt);
        map.put("application/solids", FileType.solid);
        map.put("application/solid", FileType.solid);
        map.put("application/rar", FileType.rar);
        map.put("application/x-rar-compressed", FileType.rar);
        map.put("text/x-python", FileType.python);
        map.put("application/mspowerpoint", FileType.ppt);
        map.put("application/powerpoint", FileType.ppt);
        map.put("application/vnd.ms-powerpoint", FileType.ppt);
        map.put("application/x-mspowerpoint", FileType.ppt);
        map.put("application/pptx", FileType.pptx);
        map.put("video/x-mpeg-4", FileType.mp4);
        map.put("video/mpeg4", FileType.mp4);


        // These entries hold common registered MIME types and keep adding aliases to FileTypes
        // used above, such as xlsx, mp4, mkv and zip.
        map.put("application/mkv", FileType.mkv);
        map.put("text/mkv", FileType.mkv);
        map.put("application/json", FileType.json);
        map.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", FileType.xlsx);
        map.put("audio/mp4", FileType.mp4);
        map.put("video/x-matroska", FileType.mkv);
        map.put("application/zip", FileType.zip);
        map.put("application/java-vm", FileType.clazz);
        map.put("video/x-ms-wmv", FileType.wmv);
        map.put("application/msword", FileType.docx);
        map.put("text/x-chdr", FileType.cpp);
        map.put("audio/mpeg", FileType.mp3);
        map.put("video/mp4", FileType.mp4);
        map.put("text/csv", FileType.xls);
        map.put("text/x-c++src", FileType.cpp);
        map.put("image/bmp", FileType.bmp);
        map.put("text/x-java-source", FileType.java);
        map.put("image/gif", FileType.gif);
        map.put("video/quicktime", FileType.mov);
        map.put("audio/ac3", FileType.mp4);
        map.put("application/x-7z-compressed", FileType.zip);
        map.put("application/x-tar", FileType.tar);
        map.put("image/svg+xml", FileType.svg);
        map.put("application/gzip", FileType.zip);
        map.put("application/rtf", FileType.rtf);
        map.put("text/plain", FileType.txt);
        map.put("video/x-msvideo", FileType.avi);
        map.put("audio/x-ms-wma", FileType.wav);
        map.put("video/x-flv", FileType.flv);
        map.put("audio/vnd.wave", FileType.wav);
        map.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", FileType.pptx);
        map.put("image/png", FileType.png);
        map.put("image/jpeg", FileType.jpeg);

        // The parameter is part of the key, so only this exact string, spacing included, matches.
        // application/x-rar-compressed;version=4 without the space, or any other version, is not a
        // key and gives unknown.
        map.put("application/x-rar-compressed; version=4", FileType.rar);
        map.put("application/x-bzip2", FileType.zip);
        map.put("application/pdf", FileType.pdf);
        map.put("application/vnd.apple.keynote", FileType.key);
    }

    /**
     * Trace: image/png returns png. IMAGE/PNG returns unknown because the lookup is
     * case-sensitive. image/png; charset=x returns unknown because parameters are not stripped.
     * null returns unknown without touching the map.
     */
    public static FileType toFileType(final String mimeType) {
        if (null==mimeType) {
            return FileType.unknown;
        }
        // HashMap.get returns null for an absent key. Every stored value is an enum constant, so
        // null here means the type is unlisted, and it becomes unknown below.
        final FileType result= map.get(mimeType);
        if (null!=result) {
            return result;
        }
        return FileType.unknown;
    }
}
