[{"id":101,"first_name":"Ann","last_name":"Lee","affiliation":"Acme Labs","title":"Chief Scientist","photo_url":null,"hidden":false,"private_messages":true},
{"id":102,"first_name":"Bob","last_name":"Stone","affiliation":"Acme Labs","title":"Sales","photo_url":null,"hidden":false,"private_messages":false}]
