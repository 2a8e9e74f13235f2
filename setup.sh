#!/bin/sh
# Installs what a new machine lacks for the build: Debian's aapt (v1) and the API 29 framework-res.apk
# that aapt links against. Run as root; does nothing where both are there.
set -e
if ! command -v aapt >/dev/null 2>&1 || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi
