/*
 * Builds one Jetifier processor from the default mapping config and runs each command-line path
 * through it in turn. Each result is written into a jetified folder beside its input and then
 * moved back over that input.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;

/** Rewrites android.support.* references (classes, layouts, manifest) in the given AARs to androidx.*, in place. */
public class Jetify {
    public static void main(String[] args) throws Exception {
        // The flags map forward from support to androidx, and fall back when a type is missing
        // from the map.
        Processor p = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false /*reversed*/, false /*rewritingSupportLib*/, true /*useFallbackIfTypeIsMissing*/,
                false /*allowAmbiguousPackages*/, false /*stripSignatures*/, null /*dataBindingVersion*/);
        for (String a : args) {
            // For lib/a.aar the output is lib/jetified/a.aar.
            File in = new File(a), out = new File(in.getParentFile(), "jetified/" + in.getName());
            p.transform2(Set.of(new FileMapping(in, out)), true, false);
            // REPLACE_EXISTING is needed because the input still exists, and without it the move
            // would throw.
            Files.move(out.toPath(), in.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
