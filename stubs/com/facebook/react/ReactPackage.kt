/*
 * Stand-in for React Native's ReactPackage: one entry of the autolinked package list.
 */
package com.facebook.react

interface ReactPackage
