var objAssignmentData = {"itemId":"a2","title":"Read Aloud","questions":[{"id":"q1","text":"Read the passage aloud."}]};
