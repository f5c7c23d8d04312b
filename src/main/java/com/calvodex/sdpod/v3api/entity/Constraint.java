package com.calvodex.sdpod.v3api.entity;

// Constraint on a field's value.
public class Constraint {
}
