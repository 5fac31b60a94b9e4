/*
 * Orders File objects by their names read as long numbers, so folder "10" sorts after "9"; a name
 * that isn't a number makes compare throw NumberFormatException.
 */
package cn.com.ralvivan.sdkupdate;

import java.io.File;
import java.util.Comparator;

final class FileNameComparator implements Comparator {

    FileNameComparator(SdkLoader l) {
    }

    @Override
    public final int compare(Object object1, Object object2) {
        final File f1 = (File) object1;
        final File f2 = (File) object2;
        final long l1 = Long.valueOf(f1.getName());
        final long l2 = Long.valueOf(f2.getName());
        return l1 == l2 ? 0 : (l1 > l2 ? 1 : -1);
    }

}
