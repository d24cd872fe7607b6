// Stand-in for firebase-database (no registry serves it): the callback of DatabaseReference.addListenerForSingleValueEvent.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
