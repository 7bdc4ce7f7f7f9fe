// Stand-in for react-native-navigation's Options (npm only): the options of a command; none are read
// here.
package com.reactnativenavigation.options;

public class Options {
}
