package com.calvodex.sdpod.v3api.entity;

// File value of a field.
public class FileObject {
}
