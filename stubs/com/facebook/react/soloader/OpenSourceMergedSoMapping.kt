// Stand-in for React Native's mapping of its merged native libraries, handed to SoLoader.init.
package com.facebook.react.soloader

object OpenSourceMergedSoMapping
