import com.huawei.us.common.file.UsFileUtils;

/**
 * Checks one file as an upload: java -cp CLASSPATH example/CheckFile.java PATH TYPE SIZE_LIMIT
 */
public class CheckFile {
    public static void main(String[] args) {
        String result = UsFileUtils.checkFile(args[0], args[1], Long.parseLong(args[2]));
        System.out.println("checkFile result: " + result);
    }
}
