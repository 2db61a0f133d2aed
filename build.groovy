// Build step, run by gmavenplus before compiling. The Android libraries in android-deps.txt are
// fetched as listed, each alone: their POMs name AAR dependencies without <type>aar</type>, so
// Maven's own resolution would look for jars that do not exist. Their classes go where javac,
// kotlinc and surefire look (target/classes, target/test-classes); Debian's aapt makes the R classes
// and the resource apk from the app's and the libraries' resources; Robolectric finds them through
// com/android/tools/test_config.properties.
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def entries = new File(base, 'android-deps.txt').readLines().findAll { it.trim() }.collect { it.split(' ').toList() }
def requests = entries.collect { scope, coords ->
    def (g, a, v, type) = coords.split(':').toList()
    new ArtifactRequest(new DefaultArtifact(g, a, type ?: 'jar', v), project.remoteProjectRepositories, null)
}
def results = session.container.lookup(RepositorySystem).resolveArtifacts(session.repositorySession, requests)

def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory && !it.name.endsWith('module-info.class') && !(it.name ==~ /META-INF\/.*\.(SF|RSA|DSA)/) }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.bytes = z.getInputStream(e).bytes
        }
    }
}
def resDirs = [new File(base, 'src/main/res')]
def packages = []
[entries, results].transpose().each { entry, result ->
    def file = result.artifact.file
    def classes = new File(target, entry[0] == 'main' ? 'classes' : 'test-classes')
    if (!file.name.endsWith('.aar')) { unzip(file, classes); return }
    def dir = new File(target, "aar/${result.artifact.groupId}/${result.artifact.artifactId}")
    dir.deleteDir()
    unzip(file, dir)
    new File(dir, 'classes.jar').with { if (it.exists()) unzip(it, classes) }
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { unzip(it, classes) }
    def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)
    if (pkg.find()) packages << pkg.group(1)
    def res = new File(dir, 'res')
    if (!res.exists()) return
    // Debian's aapt is Android 10's: it knows neither <id name=".."/> nor android:lStar.
    res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        def text = f.text
        def fixed = text.replaceAll(/<id name=/, '<item type="id" name=')
                .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                .replaceAll(/(?s)<item name="android:lStar">.*?<\/item>/, '')
                .replaceAll(/android:lStar="[^"]*"/, '')
        if (fixed != text) f.text = fixed
    }
    resDirs << res
}

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def apk = new File(target, 'resources.ap_')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
               '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', rDir.path,
               '--extra-packages', packages.unique().join(':'), '-F', apk.path]
resDirs.each { command += ['-S', it.path] }
def aapt = command.execute()
aapt.consumeProcessOutput(System.out, System.err)
if (aapt.waitFor() != 0) throw new IllegalStateException('aapt failed')
project.addCompileSourceRoot(rDir.path)
project.addCompileSourceRoot(new File(base, 'stubs').path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.path}\nandroid_resource_apk=${apk.path}\n" +
        "android_custom_package=com.example.mapnavigation\n"
