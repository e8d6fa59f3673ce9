#!/usr/bin/env bash
# Compiles the example components into their generated jars, runtime/shared/lib/fetch<name>-<version>.jar,
# where the loaders look by default. Needs the servlet API that 'mvn package dependency:copy-dependencies'
# puts in target/dependency.
set -e
cd "$(dirname "$0")/workspace"
servletApi=../../target/dependency/servlet-api-6.0.53.jar
lib=runtime/shared/lib
mkdir -p "$lib"
build() # folder, jar name, classpath
{
   rm -rf "$1/target/compiled"
   javac --release 8 -nowarn -d "$1/target/compiled" -cp "$3" $(find "$1/src" -name '*.java')
   jar cf "$lib/$2" -C "$1/target/compiled" .
}
build development/library/greeting-1.0 fetchgreeting-1.0.jar ""
build development/product/publisher-1.0 fetchpublisher-1.0.jar "$lib/fetchgreeting-1.0.jar:$servletApi"
echo "Built $lib/fetchgreeting-1.0.jar and $lib/fetchpublisher-1.0.jar"
