// Run by gmavenplus in generate-sources. Maven cannot resolve AndroidX/Play AARs by itself (their POMs
// name AARs without <type>), so this script, with Maven's own RepositorySystem (same repositories, local
// repository, offline mode):
//  1. walks the POMs of every resolved AAR: highest requested version wins, the POMs' dependencyManagement
//     counts, a version Maven already chose always wins, pom properties aar.pin.GROUP and the project's
//     dependencyManagement pin versions;
//  2. resolves each node as aar, else jar, and unpacks the AARs under target/aars;
//  3. adds every classes.jar and libs/*.jar to the project's resolved artifacts;
//  4. runs Debian's aapt for R.java (target/generated-sources/r) and resources.ap_;
//  5. writes Robolectric's com/android/tools/test_config.properties.
import org.apache.maven.artifact.DefaultArtifact as MavenArtifact
import org.apache.maven.artifact.handler.manager.ArtifactHandlerManager
import org.apache.maven.artifact.versioning.ComparableVersion
import org.apache.maven.plugin.MojoExecutionException
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.zip.ZipFile

def system = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories
def target = new File(project.build.directory)

def key = { a -> "${a.groupId}:${a.artifactId}".toString() }
def isNewer = { String a, String b -> new ComparableVersion(a) > new ComparableVersion(b) }
def packageOf = { File manifest ->
    def m = manifest.isFile() ? manifest.text =~ /package="([^"]+)"/ : null
    m?.find() ? m.group(1) : null
}
def plain = { String v -> v.replaceAll(/^[\[(]\s*([^,\])]*).*$/, '$1').trim() }  // "[1.2,1.2]" -> 1.2

// --- 1. the AAR graph --------------------------------------------------------------------------
def mavenArtifacts = project.artifacts
def mavenChosen = mavenArtifacts.collectEntries { [(key(it)): it] }
def managed = (project.dependencyManagement?.dependencies ?: []).collectEntries { [("${it.groupId}:${it.artifactId}".toString()): it.version] }
def pinOf = { String k -> managed[k] ?: project.properties["aar.pin.${k.split(':')[0]}".toString()] }

def descriptors = [:]
def describe = { String k, String v ->
    descriptors.computeIfAbsent("$k:$v".toString()) {
        def (g, a) = k.split(':')
        try {
            system.readArtifactDescriptor(repoSession, new ArtifactDescriptorRequest(new DefaultArtifact(g, a, 'pom', v), repos, null))
        } catch (Exception e) { log.warn("aar graph: no POM for $k:$v (${e.message})"); null }
    }
}

def roots = mavenArtifacts.findAll { it.type == 'aar' }.collect { key(it) }
def chosen = [:]                                // node -> version
def asked = [:].withDefault { [] as Set }       // node -> every version requested
def floors = [:]                                // node -> version from some POM's dependencyManagement
def edges = [:]
boolean changed = true
def request = { String k, String v, boolean fromManagement ->
    if (!v || mavenChosen.containsKey(k)) return
    asked[k] << v
    def pin = pinOf(k)
    def want = pin ?: v
    if (!pin && floors[k] && isNewer(floors[k], want)) want = floors[k]
    if (fromManagement && !pin && (!floors[k] || isNewer(v, floors[k]))) floors[k] = v
    if (fromManagement && !chosen.containsKey(k)) return
    if (!chosen.containsKey(k) || (!pin && isNewer(want, chosen[k]))) { chosen[k] = want; changed = true }
}
roots.each { chosen[it] = mavenChosen[it].baseVersion }
while (changed) {                               // repeat until no version moves
    changed = false
    edges = [:]
    def queue = new LinkedList(roots)
    while (queue) {
        def k = queue.poll()
        if (edges.containsKey(k)) continue
        edges[k] = []
        def d = describe(k, chosen[k])
        if (d == null) continue
        d.managedDependencies.each { request(key(it.artifact), plain(it.artifact.version), true) }
        d.dependencies.findAll { !it.optional && !(it.scope in ['test', 'provided', 'system']) }.each {
            def dk = key(it.artifact)
            edges[k] << dk
            request(dk, plain(it.artifact.version), false)
            if (!mavenChosen.containsKey(dk)) queue << dk
        }
    }
}

// scope: compile when reachable from a compile-scope root, else test
def compileNodes = [] as Set
def walk = new LinkedList(roots.findAll { mavenChosen[it].scope == 'compile' })
while (walk) { def k = walk.poll(); if (compileNodes.add(k)) walk.addAll(edges[k] ?: []) }
mavenChosen.each { k, a -> if (k in compileNodes && a.scope == 'test') a.scope = 'compile' }

// --- 2./3. resolve, unpack, add jars ------------------------------------------------------------
def resolve = { String k ->
    def (g, a) = k.split(':')
    def versions = pinOf(k) ? [chosen[k]] : [chosen[k]] + (asked[k].findAll { isNewer(chosen[k], it) } as List).sort { x, y -> new ComparableVersion(y) <=> new ComparableVersion(x) }
    for (v in versions) for (ext in ['aar', 'jar']) {
        try {
            return system.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact(g, a, ext, v), repos, null)).artifact
        } catch (Exception ignored) { }
    }
    log.debug("aar graph: nothing to resolve for $k")
    null
}
def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = new File(dir, e.name)
            if (!out.canonicalPath.startsWith(dir.canonicalPath)) throw new MojoExecutionException("bad entry ${e.name} in $zip")
            if (e.directory) out.mkdirs() else { out.parentFile.mkdirs(); out.withOutputStream { it << z.getInputStream(e) } }
        }
    }
}
// what this aapt (API 29 framework) cannot read in newer AAR resources
def fixRes = { File res ->
    res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (!f.name.endsWith('.xml')) return
        def t = f.text
        def n = t.replaceAll(/<id name="([^"]*)"\s*\/>/, '<item type="id" name="$1"/>')
                 .replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
                 .replaceAll(/\s+android:lStar="[^"]*"/, '')
        if (n != t) f.text = n
    }
}

def jarHandler = session.container.lookup(ArtifactHandlerManager).getArtifactHandler('jar')
def added = []
def resDirs = []
def packages = [] as LinkedHashSet
def nodes = roots.collect { [it, mavenChosen[it]] } + (chosen.keySet() - roots).collect { [it, resolve(it)] }
nodes.each { k, art ->
    if (art?.file == null) return
    def (g, a) = k.split(':')
    def v = art.version
    def scope = k in compileNodes ? 'compile' : 'test'
    def addJar = { File jar, String classifier ->
        def m = new MavenArtifact(g, a, v, scope, 'jar', classifier, jarHandler)
        m.file = jar
        added << m
    }
    if (!art.file.name.endsWith('.aar')) { addJar(art.file, null); return }
    def dir = new File(target, "aars/$g-$a-$v")
    if (!dir.exists()) {
        unzip(art.file, dir)
        if (new File(dir, 'res').isDirectory()) fixRes(new File(dir, 'res'))
    }
    if (new File(dir, 'classes.jar').isFile()) addJar(new File(dir, 'classes.jar'), null)
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { addJar(it, 'libs-' + it.name - '.jar') }
    if (new File(dir, 'res').list()) resDirs << new File(dir, 'res')
    def pkg = packageOf(new File(dir, 'AndroidManifest.xml'))
    if (pkg) packages << pkg
}
project.resolvedArtifacts = new LinkedHashSet(mavenArtifacts.findAll { it.type != 'aar' } + added)
log.info("aar graph: ${nodes.size()} nodes, ${added.size()} jars added, ${resDirs.size()} res dirs")

// --- 4. aapt: R.java and resources.ap_ -----------------------------------------------------------
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
if (!manifest.isFile()) throw new MojoExecutionException("aapt needs $manifest")
def appPackage = packageOf(manifest)
def rDir = new File(target, 'generated-sources/r')
def apk = new File(target, 'aapt/resources.ap_')
rDir.mkdirs(); apk.parentFile.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch', '-M', manifest.path,
           '-I', project.properties['android.framework.res']]
def appRes = new File(project.basedir, 'src/main/res')
([appRes].findAll { it.isDirectory() } + resDirs).each { cmd += ['-S', it.path] }
cmd += ['-J', rDir.path, '-F', apk.path]
packages.remove(appPackage)
if (packages) cmd += ['--extra-packages', packages.join(':')]
def proc = cmd.execute()
def output = new StringBuilder()
proc.consumeProcessOutput(output, output)
if (proc.waitFor() != 0) throw new MojoExecutionException("aapt failed:\n$output")
project.addCompileSourceRoot(rDir.path)

// --- 5. Robolectric takes the manifest and resources from here ----------------------------------
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${appPackage}
"""
