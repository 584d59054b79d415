#!/bin/sh
# Stand-in installer the stand-in relay offers as an update; it installs nothing.
echo "TopoKin 1.0.0 stand-in installer"
