// Runs in Maven's initialize phase (gmavenplus): puts each AAR's classes.jar on the class path,
// compiles the app's and the AARs' resources with Debian's aapt, and copies src/main/java,
// less the files still out of the build, into the tree that kotlinc and javac compile.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.nio.file.*
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.extension = 'jar'
jarHandler.language = 'java'

def resDirs = []
def packages = [] as LinkedHashSet
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
    if (!new File(dir, 'classes.jar').exists()) {
        def zip = new ZipFile(a.file)
        zip.entries().each { e ->
            def out = new File(dir, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { os -> os << zip.getInputStream(e) }
        }
        zip.close()
        if (!new File(dir, 'classes.jar').exists()) {
            new java.util.jar.JarOutputStream(new FileOutputStream(new File(dir, 'classes.jar'))).close()
        }
        def values = new File(dir, 'res')
        if (values.exists()) values.eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                def text = f.getText('UTF-8')
                def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/(?s)<item name="android:lStar"[^>]*>.*?<\/item>/, '')
                        .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                if (fixed != text) f.write(fixed, 'UTF-8')
            }
        }
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jarHandler
    def res = new File(dir, 'res')
    // uCrop's resources need the support library's appcompat, which is not served: its
    // activity is the host's, and the app only builds its intent and reads its result.
    if (res.exists() && res.list().length > 0 && a.artifactId != 'ucrop') {
        resDirs << res
        def m = new File(dir, 'AndroidManifest.xml').getText('UTF-8') =~ /package="([^"]+)"/
        if (m.find()) packages << m.group(1)
    }
}

// Resources: one APK for Robolectric and R classes for each library package.
def gen = new File(target, 'generated-sources/r')
gen.deleteDir(); gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-I', '/usr/share/android-framework-res/framework-res.apk',
        '--extra-packages', packages.join(':'), '-J', gen.path, '-F', new File(target, 'resources.ap_').path]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)
// The app's R stays the committed src/main/java/com/ralrevo/plus/R.java (ids pinned by public.xml).
new File(gen, 'com/ralrevo/plus/R.java').delete()

// The sources that compile: src/main/java and src/test/java, less the lists in the pom.
def copyTree(String from, String to, String listName, boolean clean = true) {
    def list = session.userProperties.containsKey(listName) ? session.userProperties[listName] : project.properties[listName]
    def excluded = (list ?: '').split(/\s+/).findAll { it } as Set
    def src = new File(project.basedir, from).toPath()
    def dst = new File(project.build.directory, to)
    if (clean) dst.deleteDir()
    if (!Files.exists(src)) return
    Files.walk(src).filter { Files.isRegularFile(it) }.each { p ->
        def rel = src.relativize(p).toString()
        if (!excluded.contains(rel)) {
            def out = dst.toPath().resolve(rel)
            Files.createDirectories(out.parent)
            Files.copy(p, out, StandardCopyOption.COPY_ATTRIBUTES)
        }
    }
}
// Classes of files that have since left the build must not linger in the outputs.
new File(project.build.directory, 'classes').deleteDir()
new File(project.build.directory, 'test-classes').deleteDir()
copyTree('src/main/java', 'main-src', 'excluded.sources')
copyTree('src/test/java', 'test-src', 'excluded.tests')
// stubs/: the host's stand-ins for what the device or outside servers give; compiled with the tests.
copyTree('stubs', 'test-src', 'excluded.tests', false)
project.addCompileSourceRoot(gen.path)
