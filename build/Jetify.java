// Build helper: rewrites the AARs named on the command line from the old com.android.support names
// to androidx, writing each to the folder given first. Run as a source file by android-prepare.sh.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) {
        Processor processor = Processor.Companion.createProcessor3(
                ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
        Set<FileMapping> mappings = new HashSet<>();
        for (int i = 1; i < args.length; i++) {
            File from = new File(args[i]);
            mappings.add(new FileMapping(from, new File(args[0], from.getName())));
        }
        processor.transform(mappings, false);
    }
}
