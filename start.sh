#!/usr/bin/env bash
# Builds the plug-in, assembles an Eclipse 4.30 IDE from the bundles that Maven copied into
# target/bundles, installs the plug-in in it and starts it.
#   ./start.sh [--example] [Eclipse launcher arguments]   the IDE (--example: with the example
#                                                          that plays the licence manager)
#   ./start.sh --test    runs the tests inside the IDE, once plain and once under a
#                        configuration overlay; fails when a test fails or none ran
# Arguments after -vmargs go to the Java VM, as with the eclipse launcher.
set -euo pipefail
cd "$(dirname "$0")"
if [ -z "${DISPLAY:-}" ]; then
	exec xvfb-run -a -s "-screen 0 1600x1200x24" "$0" "$@"
fi
mode=
args=()
for arg in "$@"; do
	case $arg in
		--example|--test) mode=${arg#--} ;;
		*) args+=("$arg") ;;
	esac
done

mvn -B -q package
top=$PWD/target
install=$top/eclipse
mkdir -p "$install/plugins" "$install/configuration/.settings"

# Jars required by name that carry no usable OSGi headers: merged or re-bundled with headers.
rebundle() { # symbolic name, version, jars...
	local out=$install/plugins/$1_$2.jar dir
	[ -f "$out" ] && return
	dir=$(mktemp -d)
	mkdir "$dir/content"
	for jar in "${@:3}"; do (cd "$dir/content" && jar xf "$jar"); done
	rm -f "$dir/content/META-INF/MANIFEST.MF"
	{
		printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\n' "$1" "$2"
		echo "Export-Package: $(cd "$dir/content" && find . -name '*.class' -printf '%h\n' | sort -u | sed 's|^\./||; s|/|.|g' | paste -sd,)" | fold -w 70 | sed '2,$s/^/ /'
		printf 'DynamicImport-Package: *\n'
	} >"$dir/manifest"
	jar cfm "$out" "$dir/manifest" -C "$dir/content" .
	rm -rf "$dir"
}
b=$top/bundles
rebundle org.apache.batik.css 1.16.0 "$b"/batik-{css,util,constants,i18n,shared-resources}-1.16.jar "$b"/xmlgraphics-commons-2.7.jar
rebundle org.apache.commons.jxpath 1.3.0 "$b"/commons-jxpath-1.3.jar

bundles=()
for jar in "$b"/*.jar; do
	case $(basename "$jar") in org.eclipse.osgi-*|org.eclipse.equinox.launcher-*|commons-jxpath-*) continue ;; esac
	unzip -p "$jar" META-INF/MANIFEST.MF | grep '^Bundle-SymbolicName' >/dev/null || continue
	case $(basename "$jar") in
		org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) bundles+=("reference:file:$jar@2:start") ;;
		org.eclipse.core.runtime-*) bundles+=("reference:file:$jar@start") ;;
		*) bundles+=("reference:file:$jar") ;;
	esac
done
bundles+=("$install"/plugins/*.jar "$top/ilog.views.eclipse.jlm-1.0.0.jar")
if [ "$mode" = test ]; then
	bundles+=("$top"/test-bundles/*.jar "$top/ilog.views.eclipse.jlm-1.0.0-tests.jar")
elif [ "$mode" = example ]; then
	rm -rf "$top/example" && mkdir -p "$top/example"
	javac -nowarn -d "$top/example" -cp "$top/classes:$(printf '%s:' "$b"/*.jar)" $(find example -name '*.java')
	cp example/fragment.xml "$top/example/"
	jar cfm "$top/ilog.views.eclipse.jlm.example.jar" example/MANIFEST.MF -C "$top/example" .
	bundles+=("$top/ilog.views.eclipse.jlm.example.jar")
fi
{
	echo "osgi.bundles=$(printf '%s\n' "${bundles[@]}" | sed 's|^/|reference:file:/|' | paste -sd,)"
	echo "osgi.bundles.defaultStartLevel=4"
	echo "eclipse.application=org.eclipse.ui.ide.workbench"
	echo "osgi.framework=file:$(ls "$b"/org.eclipse.osgi-*.jar)"
} >"$install/configuration/config.ini"

# The command that starts Eclipse: launcher arguments, then -vmargs and the VM's arguments.
eclipse() {
	local launcher=() vm=() seen=
	for arg in "$@"; do
		if [ -n "$seen" ]; then vm+=("$arg"); elif [ "$arg" = -vmargs ]; then seen=1; else launcher+=("$arg"); fi
	done
	command=(java "${vm[@]}" -jar "$(ls "$b"/org.eclipse.equinox.launcher-*.jar)" -install "$install" -nosplash -consoleLog "${launcher[@]}")
}

if [ "$mode" != test ]; then
	defaults=()
	[[ " ${args[*]} " == *" -data "* ]] || defaults+=(-data "$top/workspace")
	[[ " ${args[*]} " == *" -configuration "* ]] || defaults+=(-configuration "$install/configuration")
	eclipse "${defaults[@]}" "${args[@]}"
	exec "${command[@]}"
fi

# The tests: an installation of their own, a fresh workspace each run, and a configuration
# overlay in the second run.
run=$top/test-run
rm -rf "$run"
mkdir -p "$run/eclipse/configuration/.settings"
cp "$install/configuration/config.ini" "$run/eclipse/configuration/"
install=$run/eclipse
passed=0 failed=0
for kind in plain overlay; do
	configuration=(-configuration "$install/configuration")
	[ $kind = overlay ] && configuration=(-configuration "$run/overlay" -vmargs "-Dosgi.sharedConfiguration.area=$install/configuration")
	eclipse -data "$run/$kind-workspace" "${configuration[@]}"
	timeout 600 "${command[@]}" 2>&1 | tee "$run/$kind.log" || true
	line=$(grep -E '^[0-9]+ passed, [0-9]+ failed$' "$run/$kind.log" | tail -1) || line="0 passed, 1 failed"
	set -- $line
	passed=$((passed + $1)) failed=$((failed + $3))
done
echo "$passed passed, $failed failed"
[ "$failed" = 0 ] && [ "$passed" -gt 0 ]
